package ru.obterel.technicianmobile.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import ru.obterel.technicianmobile.models.Request

@Dao
interface RequestDAO {
    @Query("SELECT * from requests")
    fun getAll(): List<Request>

    @Insert
    fun insertAll(requests: List<Request>)

    @Query("DELETE FROM requests")
    fun deleteAll()

    /**
     * Rows match on the object column, and an empty list matches nothing, so nothing is deleted.
     */
    @Query("DELETE FROM requests WHERE object IN (:objectsId)")
    fun deleteAllByObjectsId(objectsId: List<String>)
}
