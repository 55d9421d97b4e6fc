/*
 * Captures ObjectsRepository as the result type of a factory lookup.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.network.objects.ObjectsRepository

class RequestsPresenterObjectsRepositoryType : TypeReference<ObjectsRepository>()
