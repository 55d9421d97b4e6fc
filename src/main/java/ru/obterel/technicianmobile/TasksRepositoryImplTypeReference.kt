/*
 * Kodein type token for the concrete TasksRepositoryImpl class, not its interface.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.network.tasks.TasksRepositoryImpl

class TasksRepositoryImplTypeReference : TypeReference<TasksRepositoryImpl>()
