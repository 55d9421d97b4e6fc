/*
 * Callbacks for three task responses, two carrying an acceptance flag.
 */
package ru.obterel.technicianmobile.network.tasks

interface TaskEventsListener {
    fun onServiceResponseReceived()
    fun onConfirmationResponseReceived(confirmed: Boolean)
    fun onResultResponseReceived(resultAccepted: Boolean)
}
