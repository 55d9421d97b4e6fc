/*
 * Kodein type token for the concrete ScheduleRepositoryImpl class, not its interface.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.network.schedule.ScheduleRepositoryImpl

class ScheduleRepositoryImplTypeReference : TypeReference<ScheduleRepositoryImpl>()
