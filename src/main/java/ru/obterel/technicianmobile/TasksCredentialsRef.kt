/*
 * Captures Credentials as a runtime type token for Kodein binding lookups.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.models.Credentials

class TasksCredentialsRef : TypeReference<Credentials>()
