package ru.obterel.technicianmobile.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Class for service meta data
 */
@Entity
data class ServiceMeta(
        @PrimaryKey var objectId: String,    // Service object ID
        var time: Long,          // Service time start
        var duration: Int,       // Service duration
        var type: ServiceType,   // Service type
        var taskId: String?,     // Service task ID
        var text: String?,       // Service additional text
        var prolongRequest: String?,
)
