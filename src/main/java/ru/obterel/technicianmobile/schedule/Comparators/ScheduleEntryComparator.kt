/*
 * Supplies the comparison steps that the ordering objects chain together. Each step returns -1 or
 * 1 when the entries differ and null on a tie, so the caller falls through to its next key.
 */
package ru.obterel.technicianmobile.schedule.Comparators

import java.util.Comparator
import java.util.Locale
import ru.obterel.technicianmobile.models.ScheduleEntry

abstract class ScheduleEntryComparator : Comparator<ScheduleEntry> {

  protected fun compareByName(entryA: ScheduleEntry, entryB: ScheduleEntry): Int? {
    // Lowercasing with the device locale makes "Abc" and "abc" tie, while "abc" against "abd"
    // gives -1 by character order.
    val entryALower = entryA.objectName.lowercase(Locale.getDefault())
    val entryBLower = entryB.objectName.lowercase(Locale.getDefault())
    return when {
      entryALower < entryBLower -> -1
      entryALower > entryBLower -> 1
      else -> null
    }
  }

  protected fun compareByAddress(entryA: ScheduleEntry, entryB: ScheduleEntry): Int? {
    val entryALower = entryA.address.lowercase(Locale.getDefault())
    val entryBLower = entryB.address.lowercase(Locale.getDefault())
    return when {
      entryALower < entryBLower -> -1
      entryALower > entryBLower -> 1
      else -> null
    }
  }

  protected fun compareByDate(entryA: ScheduleEntry, entryB: ScheduleEntry): Int? =
    when {
      // Entries without a last service time sort after those that have one; when both lack it, the
      // result is null.
      entryA.lastServiceTime == null && entryB.lastServiceTime != null -> 1
      entryA.lastServiceTime != null && entryB.lastServiceTime == null -> -1
      entryA.lastServiceTime != null && entryB.lastServiceTime != null -> when {
        entryA.lastServiceTime!! < entryB.lastServiceTime!! -> -1
        entryA.lastServiceTime!! > entryB.lastServiceTime!! -> 1
        else -> null
      }
      else -> null
    }
}
