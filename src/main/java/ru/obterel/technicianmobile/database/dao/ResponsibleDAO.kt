/*
 * Room access to Responsible rows tied to facilities by objectId, where reads take one object and
 * the scoped delete takes a list of objects.
 */
package ru.obterel.technicianmobile.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import ru.obterel.technicianmobile.models.Responsible

@Dao
interface ResponsibleDAO {
    @Query("SELECT * FROM Responsible")
    fun getAll(): List<Responsible>

    @Insert
    fun insertAll(responsibleList: List<Responsible>)

    @Query("SELECT * FROM Responsible WHERE objectId = :objectId")
    fun getAllByObjectId(objectId: String): List<Responsible>

    /**
     * An empty list matches no rows, so nothing is deleted.
     */
    @Query("DELETE FROM Responsible WHERE objectId IN (:objectsId)")
    fun deleteAllByObjectsId(objectsId: List<String>)

    @Query("DELETE FROM Responsible")
    fun deleteAll()
}
