/*
 * Carries the TasksRepository interface type at runtime as a Kodein type token.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.network.tasks.TasksRepository

class TasksRepositoryRef : TypeReference<TasksRepository>()
