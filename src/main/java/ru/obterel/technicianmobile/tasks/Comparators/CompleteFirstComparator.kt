package ru.obterel.technicianmobile.tasks.Comparators

import ru.obterel.technicianmobile.models.Task

// Compares tasks by complete first, then by confirmed first, then by address,
// then by appointedTime, then by name
object CompleteFirstComparator : TaskComparator() {
    override fun compare(taskA: Task?, taskB: Task?): Int {
        if (taskA == null) {
            return -1
        }

        if (taskB == null) {
            return 1
        }

        // Tasks with a non-blank result come first; each tie falls through to the next key, 0 when
        // all tie.
        return compareCompleteFirst(taskA, taskB)
            ?: compareConfirmedFirst(taskA, taskB)
            ?: compareByAddress(taskA, taskB)
            ?: compareByTime(taskA, taskB)
            ?: compareByName(taskA, taskB)
            ?: 0
    }
}
