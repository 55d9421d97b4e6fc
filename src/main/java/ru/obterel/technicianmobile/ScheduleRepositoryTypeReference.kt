/*
 * Kodein type token for the ScheduleRepository interface, captured by subclassing TypeReference.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.network.schedule.ScheduleRepository

class ScheduleRepositoryTypeReference : TypeReference<ScheduleRepository>()
