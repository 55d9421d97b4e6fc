/*
 * Callbacks for replies about finishing a service or a briefing, and for a service time in
 * seconds.
 */
package ru.obterel.technicianmobile.network.objects

interface ObjectEventsListener {
    fun onEndServiceResponse()
    fun onEndBriefingResponse()
    fun onServiceTimeReceived(time: Int)
}
