package ru.obterel.technicianmobile.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import ru.obterel.technicianmobile.models.Request

@Dao
interface RequestDAO {
    @Query("SELECT * from Request")
    fun getAll(): List<Request>

    @Insert
    fun insertAll(requests: List<Request>)

    @Query("DELETE FROM Request")
    fun deleteAll()

    /**
     * Rows match on the objectId column, and an empty list matches nothing, so nothing is deleted.
     */
    @Query("DELETE FROM Request WHERE objectId IN (:objectsId)")
    fun deleteAllByObjectsId(objectsId: List<String>)
}
