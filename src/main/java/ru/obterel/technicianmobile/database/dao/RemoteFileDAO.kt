/*
 * Room access to RemoteFile rows, where reads and scoped deletes both filter on the pair of
 * objectId and FileType, so one object's files of one type can be replaced alone.
 */
package ru.obterel.technicianmobile.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import ru.obterel.technicianmobile.models.FileType
import ru.obterel.technicianmobile.models.RemoteFile

@Dao
interface RemoteFileDAO {
    @Query("SELECT * FROM RemoteFile WHERE objectId = :objectId AND type = :fileType")
    fun getByObjectId(objectId: String, fileType: FileType): List<RemoteFile>

    @Insert
    fun insertAll(files: List<RemoteFile>)

    /**
     * Removes rows for every object and every type.
     */
    @Query("DELETE FROM RemoteFile")
    fun clear()

    @Query("DELETE FROM RemoteFile WHERE objectId = :objectId AND type = :fileType")
    fun deleteAll(objectId: String, fileType: FileType)
}
