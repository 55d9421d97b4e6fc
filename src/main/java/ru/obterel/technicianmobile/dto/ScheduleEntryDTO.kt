/*
 * Maps one schedule entry from the server's JSON onto readable Kotlin properties through Gson's
 * SerializedName keys; coordinates, last-service details and distance are declared nullable.
 */
package ru.obterel.technicianmobile.dto

import com.google.gson.annotations.SerializedName

/**
 * Only address has no SerializedName, so Gson reads it from a JSON key named address; longitude
 * and latitude are kept as strings.
 */
data class ScheduleEntryDTO(

    @SerializedName("n_abs")
    var id: String,
    @SerializedName("number")
    var objectId: String,
    @SerializedName("status")
    var statusCode: String,
    @SerializedName("name")
    var objectName: String,
    @SerializedName("addrnp")
    var district: String,
    @SerializedName("addrpo")
    var city: String,
    var address: String,
    @SerializedName("teh")
    var technician: String,
    @SerializedName("lon")
    var longitude: String?,
    @SerializedName("lat")
    var latitude: String?,
    @SerializedName("tolastdate")
    var lastServiceDate: String?,
    @SerializedName("tolastteh")
    var lastServiceTechnician: String?,
    @SerializedName("dist")
    var distance: Int?,
    @SerializedName("min")
    var allocatedTime: Int
)
