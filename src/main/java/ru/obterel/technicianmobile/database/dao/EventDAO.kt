package ru.obterel.technicianmobile.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import ru.obterel.technicianmobile.models.Event

@Dao
interface EventDAO
{
    @Query("SELECT * from events")
    fun getAll(): List<Event>

    // A duplicate primary key aborts the insert with an exception.
    @Insert
    fun insertAll(events: List<Event>)

    @Query("DELETE FROM events WHERE objectId = :objectId")
    fun deleteAllByObjectId(objectId: String)

    // Newest first, sorted by date descending.
    @Query("SELECT * from events WHERE objectId = :objectId ORDER BY date DESC")
    fun getAllByObjectId(objectId: String): List<Event>

    @Query("DELETE FROM events")
    fun deleteAll()
}
