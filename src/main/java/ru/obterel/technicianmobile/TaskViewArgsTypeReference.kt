/*
 * Kodein type token for Multi3 of task view, Task and Credentials, keeping all three type
 * arguments in a1, a2, a3 order.
 */
package ru.obterel.technicianmobile

import org.kodein.di.Multi3
import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Task
import ru.obterel.technicianmobile.task.TaskContract

class TaskViewArgsTypeReference : TypeReference<Multi3<TaskContract.View, Task, Credentials>>()
