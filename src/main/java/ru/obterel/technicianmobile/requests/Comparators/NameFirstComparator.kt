/*
 * Orders requests by lowercased object name, then address, then with incomplete ones before
 * completed, then confirmed before unconfirmed; a null first argument sorts first.
 */
package ru.obterel.technicianmobile.requests.Comparators

import ru.obterel.technicianmobile.models.Request

object NameFirstComparator : RequestComparator() {
    override fun compare(requestA: Request?, requestB: Request?): Int {
        if (requestA == null) return -1
        if (requestB == null) return 1

        return compareByName(requestA, requestB)
            ?: compareByAddress(requestA, requestB)
            ?: compareNotCompleteFirst(requestA, requestB)
            ?: compareConfirmedFirst(requestA, requestB)
            ?: 0
    }
}
