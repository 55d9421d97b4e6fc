/*
 * Kodein type token for the concrete TasksPresenter class, not its contract.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.tasks.TasksPresenter

class TasksPresenterImplTypeReference : TypeReference<TasksPresenter>()
