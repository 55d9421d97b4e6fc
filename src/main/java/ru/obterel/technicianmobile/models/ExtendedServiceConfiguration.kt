package ru.obterel.technicianmobile.models

// Расширенная конфигурация обслуживания оборудования, дополнительно хранящая тип задачи.
data class ExtendedServiceConfiguration(var objectId: String, var time: Int, var type: Int, var taskType: Int)
