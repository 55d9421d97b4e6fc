/*
 * Gson shape of a remote file, read from the keys file and desc.
 */
package ru.obterel.technicianmobile.dto

import com.google.gson.annotations.SerializedName

data class RemoteFileDTO(
    @SerializedName("file")
    var name: String,
    @SerializedName("desc")
    var description: String,
)
