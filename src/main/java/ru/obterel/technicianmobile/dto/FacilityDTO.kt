/*
 * Gson shape of a facility record, carrying its responsible people as nested ResponsibleDTO
 * entries and mapping short JSON keys onto readable properties through SerializedName.
 */
package ru.obterel.technicianmobile.dto

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Nullable properties are the ones the type lets be absent, and id is read from the JSON key
 * number.
 */
data class FacilityDTO(
    @SerializedName("number")
    var id: String,
    var name: String,
    var address: String,
    var inn: String,
    @SerializedName("innisp")
    var innOfExecutor: String?,
    @SerializedName("instr")
    var onBriefing: String,
    @SerializedName("obsl")
    var onService: String,
    @SerializedName("obslmy")
    var serviceType: String?,
    @SerializedName("my")
    var userObject: String,
    @SerializedName("timeo")
    var time: String?,
    @SerializedName("otvl")
    var responsible: ArrayList<ResponsibleDTO>?,
    @SerializedName("min")
    var allocatedTime: Int?,
)
