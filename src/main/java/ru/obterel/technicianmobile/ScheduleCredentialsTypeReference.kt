/*
 * Kodein type token for Credentials, the same type the other Credentials references capture.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.models.Credentials

class ScheduleCredentialsTypeReference : TypeReference<Credentials>()
