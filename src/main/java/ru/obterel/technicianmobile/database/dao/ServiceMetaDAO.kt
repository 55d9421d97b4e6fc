/*
 * Room access to ServiceMeta rows, looked up, written and removed by objectId, where
 * insertOrUpdate replaces a conflicting row instead of failing.
 */
package ru.obterel.technicianmobile.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ru.obterel.technicianmobile.models.ServiceMeta

@Dao
interface ServiceMetaDAO {
    /**
     * Returns null when no row has this objectId.
     */
    @Query("SELECT * FROM ServiceMeta WHERE objectId = :objectId")
    fun getByObjectId(objectId: String): ServiceMeta?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdate(serviceMeta: ServiceMeta)

    @Query("DELETE FROM ServiceMeta WHERE objectId = :objectId")
    fun deleteByObjectId(objectId: String)
}
