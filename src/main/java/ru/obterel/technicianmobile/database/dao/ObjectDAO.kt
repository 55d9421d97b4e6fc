/*
 * Room access to the Facility table, with bulk insert, whole-table reads and deletes, and a
 * single-row upsert.
 */
package ru.obterel.technicianmobile.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Upsert
import ru.obterel.technicianmobile.models.Facility

@Dao
interface ObjectDAO {
    @Query("SELECT * FROM Facility")
    fun getAll(): List<Facility>

    @Insert
    fun insertAll(objects: List<Facility>)

    @Query("DELETE FROM Facility")
    fun deleteUserObject()

    @Query("DELETE FROM Facility")
    fun deleteAll()

    /**
     * Inserts the facility, or updates the stored row when one with the same primary key already
     * exists.
     */
    @Upsert
    fun upsertObject(facility: Facility)
}
