/*
 * Orders schedule entries by last service time first, with entries lacking one placed last, then
 * by lowercased address and object name. A null first argument always sorts first.
 */
package ru.obterel.technicianmobile.schedule.Comparators

import ru.obterel.technicianmobile.models.ScheduleEntry

object DateFirstComparator : ScheduleEntryComparator() {

  override fun compare(entryA: ScheduleEntry?, entryB: ScheduleEntry?): Int {
    if (entryA == null) {
      return -1
    } else if (entryB == null) {
      return 1
    } else {
      compareByDate(entryA, entryB)?.let { return it }
      compareByAddress(entryA, entryB)?.let { return it }
      compareByName(entryA, entryB)?.let { return it }
      return 0
    }
  }
}
