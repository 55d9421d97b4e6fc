package ru.obterel.technicianmobile.models

import java.io.Serializable

/**
 * Serializable, so any added field must also be serializable or transient.
 */
data class RemoteFile(
    var type: FileType,
    var name: String,
    var description: String,
    var objectId: String
) : Serializable
