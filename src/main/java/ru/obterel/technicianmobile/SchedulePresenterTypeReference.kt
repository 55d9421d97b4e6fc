/*
 * Kodein type token for ScheduleContract.Presenter, captured by subclassing TypeReference.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.schedule.ScheduleContract

class SchedulePresenterTypeReference : TypeReference<ScheduleContract.Presenter>()
