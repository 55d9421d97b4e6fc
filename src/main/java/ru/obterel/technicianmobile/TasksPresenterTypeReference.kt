/*
 * Kodein type token for the TasksContract.Presenter interface, kept past erasure.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.tasks.TasksContract

class TasksPresenterTypeReference : TypeReference<TasksContract.Presenter>()
