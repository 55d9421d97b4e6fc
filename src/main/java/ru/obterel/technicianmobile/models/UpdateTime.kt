package ru.obterel.technicianmobile.models

data class UpdateTime (
    var entityName: String,
    var time: Long
)
