/*
 * Supplies comparison steps for request comparators that can report a tie: each step returns -1 or
 * 1 when the two requests differ on one key and null when they tie, so subclasses chain steps with
 * ?: and fall through to the next key.
 */
package ru.obterel.technicianmobile.requests.Comparators

import java.util.Comparator

import ru.obterel.technicianmobile.models.Request

abstract class RequestComparator : Comparator<Request> {
    protected fun compareByName(requestA: Request, requestB: Request): Int? {
        val strA = requestA.objectName.toLowerCase()
        val strB = requestB.objectName.toLowerCase()
        // Comparison is lexicographic on the lowercased strings, so "Lenina 5" and "lenina 5" tie
        // and return null, while "abc" against "abd" gives -1.
        return if (strA < strB) -1 else if (strA > strB) 1 else null
    }

    protected fun compareByAddress(requestA: Request, requestB: Request): Int? {
        val strA = requestA.address.toLowerCase()
        val strB = requestB.address.toLowerCase()
        return if (strA < strB) -1 else if (strA > strB) 1 else null
    }

    protected fun compareConfirmedFirst(requestA: Request, requestB: Request): Int? =
        if (requestA.confirmed && !requestB.confirmed)
            -1
        else if (!requestA.confirmed && requestB.confirmed)
            1
        else
            null

    protected fun compareNotConfirmedFirst(requestA: Request, requestB: Request): Int? =
        if (!requestA.confirmed && requestB.confirmed)
            -1
        else if (requestA.confirmed && !requestB.confirmed)
            1
        else
            null

    /**
     * A request counts as complete when its result is neither null nor blank; a result of only
     * spaces counts as not complete.
     */
    protected fun compareCompleteFirst(requestA: Request, requestB: Request): Int? =
        if (!requestA.result.isNullOrBlank() && requestB.result.isNullOrBlank())
            -1
        else if (requestA.result.isNullOrBlank() && !requestB.result.isNullOrBlank())
            1
        else
            null

    protected fun compareNotCompleteFirst(requestA: Request, requestB: Request): Int? =
        if (requestA.result.isNullOrBlank() && !requestB.result.isNullOrBlank())
            -1
        else if (!requestA.result.isNullOrBlank() && requestB.result.isNullOrBlank())
            1
        else
            null
}
