/*
 * Orders schedule entries by lowercased address, then lowercased object name, then last service
 * time. The first key that differs decides, and entries equal on all three compare as 0.
 */
package ru.obterel.technicianmobile.schedule.Comparators

import ru.obterel.technicianmobile.models.ScheduleEntry

object AddressFirstScheduleComparator : ScheduleEntryComparator() {

  override fun compare(entryA: ScheduleEntry?, entryB: ScheduleEntry?): Int {
    if (entryA == null) {
      return -1
    } else if (entryB == null) {
      return 1
    } else {
      compareByAddress(entryA, entryB)?.let { return it }
      compareByName(entryA, entryB)?.let { return it }
      compareByDate(entryA, entryB)?.let { return it }
      return 0
    }
  }
}
