package ru.obterel.technicianmobile.models

// Представляет общую обёртку над данными.
data class DataWrapper<T>(var updateTime: Long, var data: T)
