package ru.obterel.technicianmobile.dto

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ResponsibleDTO(
    @SerializedName("fio")
    var name: String,           // ФИО ответственого лица
    @SerializedName("dolznost")
    var position: String,       // Должность
    @SerializedName("phoneh")
    var homePhone: String,      // Номер домашнего телефона
    @SerializedName("phonew")
    var workPhone: String,      // Номер рабочего телефона
    @SerializedName("phones")
    var mobilePhone: String     // Номер мобильного телефона
) : Serializable
