/*
 * Captures the ObjectsRepository type for Kodein, which erasure would otherwise lose.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.network.objects.ObjectsRepository

class ObjectsPresenterRepositoryRef : TypeReference<ObjectsRepository>()
