/*
 * Keeps both type arguments, the schedule view first and Credentials second, in order through
 * erasure.
 */
package ru.obterel.technicianmobile

import org.kodein.di.Multi2
import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.schedule.ScheduleContract

class ScheduleViewArgsTypeReference : TypeReference<Multi2<ScheduleContract.View, Credentials>>()
