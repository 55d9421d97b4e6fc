/*
 * Sorts tasks by lowercased address, then appointed time, object name, tasks without a result
 * first, and confirmed tasks first, in that priority.
 */
package ru.obterel.technicianmobile.tasks.Comparators

import ru.obterel.technicianmobile.models.Task

// Compares tasks by address first, then by appointedTime, objectName, not complete, confirmed
object AddressFirstComparator : TaskComparator() {
    override fun compare(taskA: Task?, taskB: Task?): Int {
        if (taskA == null) {
            return -1
        }

        if (taskB == null) {
            return 1
        }

        // Each helper returns null on a tie, so the Elvis chain falls through to the next key and
        // gives 0 only when every key ties.
        return compareByAddress(taskA, taskB)
            ?: compareByTime(taskA, taskB)
            ?: compareByName(taskA, taskB)
            ?: compareNotCompleteFirst(taskA, taskB)
            ?: compareConfirmedFirst(taskA, taskB)
            ?: 0
    }
}
