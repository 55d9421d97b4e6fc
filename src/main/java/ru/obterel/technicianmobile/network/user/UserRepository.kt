/*
 * Contract for the technician's user data: it watches incoming text messages, can be destroyed,
 * sends requests to the server and exposes the locally stored user object. Each send method takes
 * a completion callback with a Boolean. Replies arrive later, through the object-updated lambda
 * and the UserEventsListener set here.
 */
package ru.obterel.technicianmobile.network.user

import ru.obterel.rubegprotocol.watchers.TextMessageWatcher
import ru.obterel.technicianmobile.common.Destroyable
import ru.obterel.technicianmobile.models.Facility

interface UserRepository: TextMessageWatcher, Destroyable {
    fun setOnUserObjectUpdated(listener: (userObject: Facility) -> Unit)
    fun setUserEventsListener(listener: UserEventsListener)

    /**
     * Gives null when no stored facility is flagged as the user's object.
     */
    fun getUserObject(): Facility?

    fun sendResultOptionsRequest(complete: (Boolean) -> Unit)
    fun sendRemarksOptionsRequest(complete: (Boolean) -> Unit)

    fun sendObjectsListRequest(complete: (Boolean) -> Unit)

    fun sendLunchRequest(objectId: String, complete: (Boolean) -> Unit)
    fun sendEndLunchRequest(objectId: String, complete: (Boolean) -> Unit)
    fun sendOfficeRequest(objectId: String, time: Int, reasons: String, complete: (Boolean) -> Unit)
    fun sendEndOfficeRequest(objectId: String, complete: (Boolean) -> Unit)
    fun sendExchangeRequest(objectId: String, time: Int, reasons: String, complete: (Boolean) -> Unit)
    fun sendEndExchangeRequest(objectId: String, complete: (Boolean) -> Unit)
}
