/*
 * Holds one task record as Gson parses it from JSON, with each short server key mapped onto a
 * readable property name.
 */
package ru.obterel.technicianmobile.dto

import com.google.gson.annotations.SerializedName

data class TaskDTO(
    @SerializedName("n_abs") var id: String,
    @SerializedName("number") var objectId: String,
    @SerializedName("object") var objectName: String,
    @SerializedName("address") var address: String,
    @SerializedName("status") var statusCode: String,
    var time: String,
    @SerializedName("timen") var appointedTime: String,
    @SerializedName("zad") var text: String,
    @SerializedName("poluch") var confirmed: String,
    @SerializedName("rez") var result: String,
    @SerializedName("tto") var serviceType: String,
    @SerializedName("totype") var type: String,
    @SerializedName("to_sum") var cost: Int,
    @SerializedName("to_min") var timeMin: Int,
    var contact: String,
    @SerializedName("otvl") var responsible: ArrayList<ResponsibleDTO>?,
    @SerializedName("trez") var param1: String,
    @SerializedName("po") var param2: String,
    @SerializedName("lon") var longitude: String?,
    @SerializedName("lat") var latitude: String?,
    @SerializedName("dist") var distance: Int?
)
