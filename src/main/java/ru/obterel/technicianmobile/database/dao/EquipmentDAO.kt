package ru.obterel.technicianmobile.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import ru.obterel.technicianmobile.models.Equipment

/**
 * Rows belong to a facility through objectId, and the per-object read and delete both filter on
 * it.
 */
@Dao
interface EquipmentDAO {
    @Query("SELECT * FROM Equipment")
    fun getAll(): List<Equipment>

    /**
     * Uses Room's default abort strategy, so a duplicate primary key throws and the insert fails.
     */
    @Insert
    fun insertAll(equipmentList: List<Equipment>)

    @Query("DELETE FROM Equipment WHERE objectId = :objectId")
    fun deleteAllByObjectId(objectId: String)

    @Query("SELECT * FROM Equipment WHERE objectId = :objectId ORDER BY zone")
    fun getAllByObjectId(objectId: String): List<Equipment>

    @Query("DELETE FROM Equipment")
    fun deleteAll()
}
