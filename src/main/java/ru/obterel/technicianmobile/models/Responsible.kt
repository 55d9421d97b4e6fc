/*
 * Holds one responsible person for an object, stored by Room and read from JSON by Gson.
 */
package ru.obterel.technicianmobile.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Gson fills fields from the JSON keys named in SerializedName, and the default id 0 lets Room
 * generate the key.
 */
@Entity
data class Responsible(
        @PrimaryKey(autoGenerate = true) var id: Int = 0,
        var objectId: String,
        @SerializedName("fio") var name: String,
        @SerializedName("dolznost") var position: String,
        @SerializedName("phoneh") var homePhone: String,
        @SerializedName("phonew") var workPhone: String,
        @SerializedName("phones") var mobilePhone: String
) : Serializable
