/*
 * Kodein type token for Multi2 of tasks view and Credentials, in a1, a2 order.
 */
package ru.obterel.technicianmobile

import org.kodein.di.Multi2
import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.tasks.TasksContract

class TasksViewArgsTypeReference : TypeReference<Multi2<TasksContract.View, Credentials>>()
