package ru.obterel.technicianmobile.tasks.Comparators

import ru.obterel.technicianmobile.models.Task

// Compares tasks by not complete first, then by confirmed first, then by address,
// then by appointedTime, then by name
object ConfirmedFirstComparator : TaskComparator() {
    override fun compare(taskA: Task?, taskB: Task?): Int {
        if (taskA == null) {
            return -1
        }

        if (taskB == null) {
            return 1
        }

        // Despite the name, tasks with a null or blank result lead; confirmed decides only among
        // tasks equal on that.
        return compareNotCompleteFirst(taskA, taskB)
            ?: compareConfirmedFirst(taskA, taskB)
            ?: compareByAddress(taskA, taskB)
            ?: compareByTime(taskA, taskB)
            ?: compareByName(taskA, taskB)
            ?: 0
    }
}
