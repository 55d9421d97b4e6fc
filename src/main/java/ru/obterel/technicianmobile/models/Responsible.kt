package ru.obterel.technicianmobile.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Gson maps these fields to the JSON keys given in SerializedName, not to the Kotlin names.
 */
data class Responsible(
        var id: Int,
        var objectId: String,
        @SerializedName("fio") var name: String,
        @SerializedName("dolznost") var position: String,
        @SerializedName("phoneh") var homePhone: String,
        @SerializedName("phonew") var workPhone: String,
        @SerializedName("phones") var mobilePhone: String
) : Serializable
