/*
 * Captures the Credentials type at runtime as a Kodein type token.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.models.Credentials

class TasksArgCredentialsRef : TypeReference<Credentials>()
