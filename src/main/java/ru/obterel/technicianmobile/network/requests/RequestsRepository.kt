/*
 * Describes the requests data source. Send methods issue server commands and report through
 * complete only whether sending worked. Replies and refreshed lists reach the listeners registered
 * by the set methods, and get methods read local storage.
 */
package ru.obterel.technicianmobile.network.requests

import ru.obterel.rubegprotocol.watchers.TextMessageWatcher
import ru.obterel.technicianmobile.common.Destroyable
import ru.obterel.technicianmobile.models.BasicServiceConfiguration
import ru.obterel.technicianmobile.models.DataWrapper
import ru.obterel.technicianmobile.models.Request
import ru.obterel.technicianmobile.models.Responsible

interface RequestsRepository : TextMessageWatcher, Destroyable {
    /**
     * Called when the server refuses to start a service.
     */
    fun setOnServiceRejectedListener(listener: () -> Unit)
    fun setOnRequestListUpdated(listener: (DataWrapper<List<Request>>) -> Unit)
    fun setOnResponsibleListUpdated(listener: (DataWrapper<List<Responsible>>) -> Unit)
    fun setOnRequestEventsListener(listener: RequestEventsListener)
    fun getRequests(): DataWrapper<List<Request>>
    fun getResponsibleListByObjectId(objectId: String): DataWrapper<List<Responsible>>
    fun sendRequestsListRequest(complete: (Boolean) -> Unit)
    fun sendConfirmationRequest(requestId: String, complete: (Boolean) -> Unit)
    fun sendRequestResult(requestId: String, result: String, complete: (Boolean) -> Unit)
    /**
     * Starts a service tied to a request, using the given configuration.
     */
    fun sendServiceRequest(
        serviceConfiguration: BasicServiceConfiguration,
        request: Request,
        complete: (Boolean) -> Unit
    )
}
