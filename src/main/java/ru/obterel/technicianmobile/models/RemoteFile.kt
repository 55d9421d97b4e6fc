/*
 * Room entity for an object's file; object ID, type and name together form its key.
 */
package ru.obterel.technicianmobile.models

import androidx.room.Entity
import java.io.Serializable

@Entity(primaryKeys = ["objectId", "type", "name"])
data class RemoteFile(
    var type: FileType,
    var name: String,
    var description: String,
    var objectId: String
) : Serializable
