package ru.obterel.technicianmobile.network.schedule

import ru.obterel.rubegprotocol.watchers.TextMessageWatcher
import ru.obterel.technicianmobile.common.Destroyable
import ru.obterel.technicianmobile.models.BasicServiceConfiguration
import ru.obterel.technicianmobile.models.DataWrapper
import ru.obterel.technicianmobile.models.ScheduleEntry

/**
 * The complete callbacks only report whether the message went out. Server replies arrive later
 * through onTextMessageReceived and reach the listeners set here.
 */
interface ScheduleRepository: TextMessageWatcher, Destroyable {
    val schedule: DataWrapper<List<ScheduleEntry>>
    fun sendScheduleRequest(complete: (Boolean) -> Unit)
    fun sendServiceRequest(serviceConfiguration: BasicServiceConfiguration, complete: (Boolean) -> Unit)
    /**
     * A repeat call replaces the previous listener, not adds another.
     */
    fun setOnScheduleUpdated(listener: (DataWrapper<List<ScheduleEntry>>) -> Unit)

    /**
     * Сообщает, что сервер не обслужил наш запрос, поэтому нужно по-тихому забить на время
     *
     * @param listener событийный слушатель
     */
    fun setOnServiceRejectedListener(listener: () -> Unit)
}
