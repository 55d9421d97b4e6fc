/*
 * Names ObjectsRepository as the result type of the object presenter's factory lookup.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.network.objects.ObjectsRepository

class ObjectPresenterRepositoryRef : TypeReference<ObjectsRepository>()
