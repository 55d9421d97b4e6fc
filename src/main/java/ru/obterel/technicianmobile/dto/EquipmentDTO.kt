/*
 * Gson shape of one equipment record, where the SerializedName keys map short JSON names onto the
 * Kotlin properties.
 */
package ru.obterel.technicianmobile.dto

import com.google.gson.annotations.SerializedName

data class EquipmentDTO(
    var zone: String,
    @SerializedName("obor")
    var equipment: String,
    @SerializedName("desc")
    var description: String,
    @SerializedName("s")
    var triggered: String,
    @SerializedName("p")
    var reinstalled: String,
)
