/*
 * Captures the Credentials type for Kodein, which erasure would otherwise lose.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.models.Credentials

class ObjectsPresenterCredentialsRef : TypeReference<Credentials>()
