/*
 * Captures the ObjectsRepository interface as a Kodein type reference by subclassing.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.network.objects.ObjectsRepository

class ObjectsRepositoryInterfaceType : TypeReference<ObjectsRepository>()
