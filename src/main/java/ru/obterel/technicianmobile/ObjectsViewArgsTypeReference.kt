/*
 * Keeps both type arguments, the objects view first and Credentials second, in order through
 * erasure.
 */
package ru.obterel.technicianmobile

import org.kodein.di.Multi2
import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.objects.ObjectsContract

class ObjectsViewArgsTypeReference : TypeReference<Multi2<ObjectsContract.View, Credentials>>()
