/*
 * Describes the objects data source. Send methods issue server commands and report through
 * complete only whether sending worked. Replies arrive through the TextMessageWatcher side, and
 * the results reach the callbacks registered with the set methods. Get methods return what is
 * stored locally, with DataWrapper carrying the last refresh time.
 */
package ru.obterel.technicianmobile.network.objects

import ru.obterel.rubegprotocol.watchers.TextMessageWatcher
import ru.obterel.technicianmobile.common.Destroyable
import ru.obterel.technicianmobile.models.DataWrapper
import ru.obterel.technicianmobile.models.Equipment
import ru.obterel.technicianmobile.models.Event
import ru.obterel.technicianmobile.models.Facility
import ru.obterel.technicianmobile.models.RemoteFile
import ru.obterel.technicianmobile.models.Responsible
import ru.obterel.technicianmobile.models.ServiceMeta

interface ObjectsRepository : TextMessageWatcher, Destroyable {
    fun setOnObjectListUpdated(listener: (DataWrapper<List<Facility>>) -> Unit)
    fun setOnResponsibleListUpdated(listener: (DataWrapper<List<Responsible>>) -> Unit)
    fun setOnMapsListReceiveListener(listener: (List<RemoteFile>) -> Unit)
    fun setOnPhotosListReceiveListener(listener: (List<RemoteFile>) -> Unit)
    fun setOnEquipmentListUpdated(listener: (DataWrapper<List<Equipment>>) -> Unit)
    fun setOnEventListUpdated(listener: (DataWrapper<List<Event>>) -> Unit)
    fun setOnObjectEventsListener(listener: ObjectEventsListener)
    /**
     * Reads stored objects only; call sendObjectsListRequest to refresh them.
     */
    fun getObjectList(): DataWrapper<List<Facility>>
    fun getResultOptions(): List<String>
    fun getRemarkOptions(): List<String>
    fun getResponsibleListByObjectId(objectId: String): DataWrapper<List<Responsible>>
    /**
     * The list itself comes back through the listener set with setOnObjectListUpdated.
     */
    fun sendObjectsListRequest(complete: (Boolean) -> Unit)
    fun sendMapsListRequest(objectId: String, complete: (Boolean) -> Unit)
    fun sendPhotosListRequest(objectId: String, complete: (Boolean) -> Unit)
    fun getEquipmentListByObjectId(objectId: String): DataWrapper<List<Equipment>>
    fun sendEquipmentListRequest(objectId: String, complete: (Boolean) -> Unit)
    fun getEventListByObjectId(objectId: String): DataWrapper<List<Event>>
    fun sendEventsListRequest(objectId: String, complete: (Boolean) -> Unit)
    /**
     * Maps and photos are stored lists fetched by sendMapsListRequest and sendPhotosListRequest.
     */
    fun getMapsList(objectId: String): List<RemoteFile>
    fun getPhotosList(objectId: String): List<RemoteFile>
    /**
     * Null when nothing is stored for the object.
     */
    fun getServiceMeta(objectId: String): ServiceMeta?
    fun makeRequest(request: String, complete: (Boolean) -> Unit)
    fun sendTaskResult(taskId: String, result: String, complete: (Boolean) -> Unit)
    /**
     * The flags remarksProvided and briefing travel alongside the free-text remarks and the chosen
     * result.
     */
    fun sendEndServiceRequest(
        objectId: String,
        result: String,
        remarksProvided: Boolean,
        remarks: String,
        briefing: Boolean,
        complete: (Boolean) -> Unit,
    )

    fun sendRequestResult(requestId: String, result: String, complete: (Boolean) -> Unit)
}
