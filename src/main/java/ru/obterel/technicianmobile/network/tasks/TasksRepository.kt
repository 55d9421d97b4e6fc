/*
 * Declares a task repository that also watches protocol text messages and can be destroyed. Each
 * request sender takes a completion callback that receives a Boolean. Replies that arrive later
 * are delivered through the listeners registered by the setters, and stored data is returned
 * wrapped in DataWrapper.
 */
package ru.obterel.technicianmobile.network.tasks

import ru.obterel.rubegprotocol.watchers.TextMessageWatcher
import ru.obterel.technicianmobile.common.Destroyable
import ru.obterel.technicianmobile.models.DataWrapper
import ru.obterel.technicianmobile.models.ExtendedServiceConfiguration
import ru.obterel.technicianmobile.models.Responsible
import ru.obterel.technicianmobile.models.Task

interface TasksRepository: TextMessageWatcher, Destroyable {
    fun getTasks(): DataWrapper<List<Task>>
    fun sendTaskListRequest(complete: (Boolean) -> Unit)
    fun sendServiceRequest(
        serviceConfiguration: ExtendedServiceConfiguration,
        task: Task,
        complete: (Boolean) -> Unit
    )
    fun sendConfirmationRequest(taskId: String, complete: (Boolean) -> Unit)
    fun sendRejectRequest(taskId: String, reasons: String, complete: (Boolean) -> Unit)
    fun sendTaskResult(taskId: String, result: String, complete: (Boolean) -> Unit)
    fun setOnTaskListUpdated(listener: (DataWrapper<List<Task>>) -> Unit)
    /**
     * The service, confirmation and result responses all reach one TaskEventsListener object, not
     * separate lambdas.
     */
    fun setOnTaskEventsListener(listener: TaskEventsListener)

    /**
     * Сообщает, что сервер не обслужил наш запрос, поэтому нужно по-тихому забить на время
     *
     * @param listener событийный слушатель
     */
    fun setOnServiceRejectedListener(listener: () -> Unit)

    /**
     * Устанавливает слушатель на событие получения списка заявок для выбора ответственного
     *
     * @param listener слушатель
     */
    fun setOnResponsibleListUpdated(listener: (DataWrapper<List<Responsible>>) -> Unit)

    fun setOnTaskRejectedListener(listener: (withComment: Boolean) -> Unit)

    /**
     * The responsible list is read per object ID through this call, apart from the listener that
     * announces updates.
     */
    fun getResponsibleListByObjectId(
        objectId: String
    ): DataWrapper<List<Responsible>>
}
