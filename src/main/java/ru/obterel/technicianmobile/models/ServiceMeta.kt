package ru.obterel.technicianmobile.models

/**
 * Class for service meta data
 */
data class ServiceMeta(
        var objectId: String,    // Service object ID
        var time: Long,          // Service time start
        var duration: Int,       // Service duration
        var type: ServiceType,   // Service type
        var taskId: String?,     // Service task ID
        var text: String?,       // Service additional text
        var prolongRequest: String?,
)
