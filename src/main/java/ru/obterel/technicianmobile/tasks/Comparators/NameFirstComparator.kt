package ru.obterel.technicianmobile.tasks.Comparators

import ru.obterel.technicianmobile.models.Task

// Compares tasks by name first, then by address, then by appointedTime, not complete, confirmed
object NameFirstComparator : TaskComparator() {
    override fun compare(taskA: Task?, taskB: Task?): Int {
        if (taskA == null) {
            return -1
        }

        if (taskB == null) {
            return 1
        }

        // Names compare ignoring case, then address decides; each tie falls through, and 0 only
        // when all keys tie.
        return compareByName(taskA, taskB)
            ?: compareByAddress(taskA, taskB)
            ?: compareByTime(taskA, taskB)
            ?: compareNotCompleteFirst(taskA, taskB)
            ?: compareConfirmedFirst(taskA, taskB)
            ?: 0
    }
}
