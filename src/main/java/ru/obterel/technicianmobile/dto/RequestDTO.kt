package ru.obterel.technicianmobile.dto

import com.google.gson.annotations.SerializedName

data class RequestDTO(    // DTO к заявке
    @SerializedName("n_abs")
    var id: String,             // Идентификатор заявки
    @SerializedName("number")
    var objectId : String,      // Идентификатор объекта
    @SerializedName("object")
    var objectName : String,    // Название объекта
    var address: String,        // Адрес заказчика
    @SerializedName("status")
    var statusCode: String,     // Код статуса заказчика
    var time: String,           // Время и дата заявки
    var text: String,           // Описание неисправности
    @SerializedName("sttech")
    var flags: String,          // Признаки заявки
    @SerializedName("rez")
    var result: String,         // Краткое описание результата выполнения
    @SerializedName("otvl")
    var responsible: ArrayList<ResponsibleDTO>?,    // Ответственные лица
    @SerializedName("lat")
    var latitude: String?,       // Широта
    @SerializedName("lon")
    var longitude: String?,      // Долгота
    @SerializedName("dist")
    var distance: Int?           // Удаление до заявки
)
