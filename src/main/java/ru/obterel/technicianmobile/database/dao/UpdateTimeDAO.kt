/*
 * Room access to UpdateTime rows looked up by entityName, where getByEntityName returns null when
 * no row has that name.
 */
package ru.obterel.technicianmobile.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import ru.obterel.technicianmobile.models.UpdateTime

@Dao
interface UpdateTimeDAO {
    @Query("SELECT * FROM UpdateTime WHERE entityName = :entityName")
    fun getByEntityName(entityName: String): UpdateTime?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(time: UpdateTime)

    /**
     * Changes only a row whose primary key matches, and writes nothing when there is no such row.
     */
    @Update
    fun update(time: UpdateTime)

    @Query("DELETE FROM UpdateTime")
    fun deleteAll()
}
