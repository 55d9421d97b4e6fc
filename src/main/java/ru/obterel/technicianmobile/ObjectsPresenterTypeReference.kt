/*
 * Kodein type token for ObjectsContract.Presenter, captured by subclassing TypeReference.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.objects.ObjectsContract

class ObjectsPresenterTypeReference : TypeReference<ObjectsContract.Presenter>()
