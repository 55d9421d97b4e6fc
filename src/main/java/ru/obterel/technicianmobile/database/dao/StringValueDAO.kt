/*
 * Room access to StringValue rows partitioned by ValueType, so one type's list can be read,
 * cleared and refilled without touching the rows of other types.
 */
package ru.obterel.technicianmobile.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import ru.obterel.technicianmobile.models.StringValue
import ru.obterel.technicianmobile.models.ValueType

@Dao
interface StringValueDAO {
    @Query("SELECT * FROM StringValue WHERE type = :type")
    fun getAllByType(type: ValueType): List<StringValue>

    @Insert
    fun insertAll(values: List<StringValue>)

    @Query("DELETE FROM StringValue WHERE type = :type")
    fun deleteAllByType(type: ValueType)
}
