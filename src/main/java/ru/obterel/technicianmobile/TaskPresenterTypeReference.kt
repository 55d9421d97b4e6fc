/*
 * Kodein type token for the TaskContract.Presenter interface, kept past erasure.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.task.TaskContract

class TaskPresenterTypeReference : TypeReference<TaskContract.Presenter>()
