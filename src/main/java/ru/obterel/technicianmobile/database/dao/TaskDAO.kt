/*
 * Room access to the task table, limited to reading all rows, bulk insert and clearing everything.
 */
package ru.obterel.technicianmobile.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import ru.obterel.technicianmobile.models.Task

@Dao
interface TaskDAO {
    @Query("SELECT * from task")
    fun getAll(): List<Task>

    @Insert
    fun insertAll(tasks: List<Task>)

    @Query("DELETE FROM task")
    fun deleteAll()
}
