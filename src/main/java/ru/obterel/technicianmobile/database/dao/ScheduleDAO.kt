/*
 * Room access to ScheduleEntry rows with no per-row filter, so entries can only be read, added in
 * bulk or cleared all together.
 */
package ru.obterel.technicianmobile.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import ru.obterel.technicianmobile.models.ScheduleEntry

@Dao
interface ScheduleDAO {
    @Query("SELECT * FROM ScheduleEntry")
    fun getAll(): List<ScheduleEntry>

    @Insert
    fun insertAll(scheduleEntries: List<ScheduleEntry>)

    @Query("DELETE FROM ScheduleEntry")
    fun deleteAll()
}
