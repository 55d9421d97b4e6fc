/*
 * Kodein type token for ObjectsRepository, captured by subclassing TypeReference.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.network.objects.ObjectsRepository

class ObjectsRepositoryTypeReference : TypeReference<ObjectsRepository>()
