/*
 * Supplies the shared ordering keys that the task comparators chain together. Each helper returns
 * -1 or 1 when its key tells the two tasks apart and null when they tie, so a caller can join
 * helpers with the Elvis operator and fall through to the next key.
 */
package ru.obterel.technicianmobile.tasks.Comparators

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.obterel.technicianmobile.models.Task

abstract class TaskComparator : Comparator<Task> {
    protected fun compareByName(taskA: Task, taskB: Task): Int? {
        // Both names are lowercased in the default locale, so "Alpha" and "alpha" tie and pass the
        // decision on; after that the strings compare char by char.
        val aName = taskA.objectName.lowercase(Locale.getDefault())
        val bName = taskB.objectName.lowercase(Locale.getDefault())

        return when {
            aName < bName -> -1
            aName > bName -> 1
            else -> null
        }
    }

    protected fun compareByAddress(taskA: Task, taskB: Task): Int? {
        val aAddress = taskA.address.lowercase(Locale.getDefault())
        val bAddress = taskB.address.lowercase(Locale.getDefault())

        return when {
            aAddress < bAddress -> -1
            aAddress > bAddress -> 1
            else -> null
        }
    }

    protected fun compareByTime(taskA: Task, taskB: Task): Int? {
        // The date-and-time pattern is tried first and the date-only pattern second. A value with
        // hours and minutes but no seconds fails the first pattern, and the second parses just its
        // date part, so it compares as midnight of that day. A value neither pattern can parse
        // becomes the largest Date, so it sorts after every parsed time.
        val formatWithTime = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
        val formatWithoutTime = SimpleDateFormat("dd.MM.yyyy")

        val aTime: Date = try {
            formatWithTime.parse(taskA.appointedTime)
        } catch (e: Exception) {
            try {
                formatWithoutTime.parse(taskA.appointedTime)
            } catch (e: Exception) {
                Date(Long.MAX_VALUE)
            }
        }
        val bTime: Date = try {
            formatWithTime.parse(taskB.appointedTime)
        } catch (e: Exception) {
            try {
                formatWithoutTime.parse(taskB.appointedTime)
            } catch (e: Exception) {
                Date(Long.MAX_VALUE)
            }
        }

        return when {
            aTime < bTime -> -1
            aTime > bTime -> 1
            else -> null
        }
    }

    protected fun compareConfirmedFirst(taskA: Task, taskB: Task): Int? {
        return when {
            // Confirmed sorts before unconfirmed; when both flags match, null hands the decision
            // to the next key.
            taskA.confirmed && !taskB.confirmed -> -1
            !taskA.confirmed && taskB.confirmed -> 1
            else -> null
        }
    }

    protected fun compareNotConfirmedFirst(taskA: Task, taskB: Task): Int? {
        return when {
            !taskA.confirmed && taskB.confirmed -> -1
            taskA.confirmed && !taskB.confirmed -> 1
            else -> null
        }
    }

    protected fun compareCompleteFirst(taskA: Task, taskB: Task): Int? {
        return when {
            !taskA.result.isNullOrBlank() && taskB.result.isNullOrBlank() -> -1
            taskA.result.isNullOrBlank() && !taskB.result.isNullOrBlank() -> 1
            else -> null
        }
    }

    protected fun compareNotCompleteFirst(taskA: Task, taskB: Task): Int? {
        return when {
            taskA.result.isNullOrBlank() && !taskB.result.isNullOrBlank() -> -1
            !taskA.result.isNullOrBlank() && taskB.result.isNullOrBlank() -> 1
            else -> null
        }
    }
}
