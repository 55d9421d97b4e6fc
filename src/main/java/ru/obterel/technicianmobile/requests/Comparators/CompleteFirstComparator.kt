/*
 * Orders requests with a non-blank result first, then confirmed before unconfirmed, then by
 * lowercased address and then object name; a null first argument sorts first.
 */
package ru.obterel.technicianmobile.requests.Comparators

import ru.obterel.technicianmobile.models.Request

object CompleteFirstComparator : RequestComparator() {
    override fun compare(requestA: Request?, requestB: Request?): Int {
        if (requestA == null) return -1
        if (requestB == null) return 1

        return compareCompleteFirst(requestA, requestB)
            ?: compareConfirmedFirst(requestA, requestB)
            ?: compareByAddress(requestA, requestB)
            ?: compareByName(requestA, requestB)
            ?: 0
    }
}
