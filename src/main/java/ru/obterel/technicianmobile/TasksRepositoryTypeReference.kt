/*
 * Kodein type token for the TasksRepository interface, captured by subclassing TypeReference.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.network.tasks.TasksRepository

class TasksRepositoryTypeReference : TypeReference<TasksRepository>()
