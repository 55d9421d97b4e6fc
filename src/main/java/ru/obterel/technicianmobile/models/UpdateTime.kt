/*
 * Room row keyed by entity name, holding one Long time per entity.
 */
package ru.obterel.technicianmobile.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class UpdateTime (
    @PrimaryKey var entityName: String,
    var time: Long
)
