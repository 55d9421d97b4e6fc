/*
 * Callbacks for request replies: service start, whether a result was accepted, and confirmation.
 */
package ru.obterel.technicianmobile.network.requests

interface RequestEventsListener {
    fun onServiceResponseReceived()
    fun onResultResponseReceived(resultAccepted: Boolean)
    fun onConfirmationResponseReceived(confirmed: Boolean)
}
