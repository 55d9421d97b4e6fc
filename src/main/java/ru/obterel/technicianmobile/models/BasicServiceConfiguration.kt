package ru.obterel.technicianmobile.models

// Базовая конфигурация обслуживания оборудования.
data class BasicServiceConfiguration(var objectId: String, var time: Int, var type: Int)
