/*
 * Room access to Event rows grouped by objectId, so one facility's events can be replaced by
 * deleteAllByObjectId followed by insertAll without touching other facilities.
 */
package ru.obterel.technicianmobile.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import ru.obterel.technicianmobile.models.Event

@Dao
interface EventDAO
{
    @Query("SELECT * from Event")
    fun getAll(): List<Event>

    @Insert
    fun insertAll(events: List<Event>)

    @Query("DELETE FROM Event WHERE objectId = :objectId")
    fun deleteAllByObjectId(objectId: String)

    // Newest first, sorted by time descending.
    @Query("SELECT * from Event WHERE objectId = :objectId ORDER BY time DESC")
    fun getAllByObjectId(objectId: String): List<Event>

    // Clears events of every object, unlike the objectId-scoped delete.
    @Query("DELETE FROM Event")
    fun deleteAll()
}
