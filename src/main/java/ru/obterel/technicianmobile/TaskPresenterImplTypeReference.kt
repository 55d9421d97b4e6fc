/*
 * Kodein type token for the concrete TaskPresenter class, not its contract.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.task.TaskPresenter

class TaskPresenterImplTypeReference : TypeReference<TaskPresenter>()
