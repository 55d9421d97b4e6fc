/*
 * Callbacks for parsed server replies: a service time in seconds, and one success flag per start
 * or end request.
 */
package ru.obterel.technicianmobile.network.user

interface UserEventsListener {
    fun onServiceTimeReceived(time: Int)

    fun onLunchResponse(success: Boolean)

    fun onLunchEndResponse(success: Boolean)

    fun onOfficeResponse(success: Boolean)

    fun onOfficeEndResponse(success: Boolean)

    fun onExchangeResponse(success: Boolean)

    fun onExchangeEndResponse(success: Boolean)
}
