/*
 * Captures the Credentials type as a Kodein type reference by subclassing.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.models.Credentials

class ObjectsRepositoryCredentialsType : TypeReference<Credentials>()
