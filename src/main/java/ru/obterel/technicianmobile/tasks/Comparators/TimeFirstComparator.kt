/*
 * Sorts tasks by parsed appointed time with unparsable times last, then address, object name,
 * tasks without a result first, and confirmed first.
 */
package ru.obterel.technicianmobile.tasks.Comparators

import ru.obterel.technicianmobile.models.Task

// Compares tasks by appointedTime first, then by address, objectName, not complete, confirmed
object TimeFirstComparator : TaskComparator() {
    override fun compare(taskA: Task?, taskB: Task?): Int {
        if (taskA == null) {
            return -1
        }

        if (taskB == null) {
            return 1
        }

        // Tasks with the same time and address are ordered by name; a full tie returns 0.
        return compareByTime(taskA, taskB)
            ?: compareByAddress(taskA, taskB)
            ?: compareByName(taskA, taskB)
            ?: compareNotCompleteFirst(taskA, taskB)
            ?: compareConfirmedFirst(taskA, taskB)
            ?: 0
    }
}
