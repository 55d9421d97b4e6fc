/*
 * Orders requests by lowercased address, then by object name, then with incomplete ones before
 * completed, then confirmed before unconfirmed; a null first request sorts first.
 */
package ru.obterel.technicianmobile.requests.Comparators

import ru.obterel.technicianmobile.models.Request

object AddressFirstComparator : RequestComparator() {
    override fun compare(requestA: Request?, requestB: Request?): Int {
        if (requestA == null) return -1
        if (requestB == null) return 1

        return compareByAddress(requestA, requestB)
            ?: compareByName(requestA, requestB)
            ?: compareNotCompleteFirst(requestA, requestB)
            ?: compareConfirmedFirst(requestA, requestB)
            ?: 0
    }
}
