/*
 * Room entity holding one string value tagged by its ValueType.
 */
package ru.obterel.technicianmobile.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * Leaving id at 0 lets Room generate the key on insert.
 */
@Entity
data class StringValue(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var type: ValueType,
    var value: String
) : Serializable
