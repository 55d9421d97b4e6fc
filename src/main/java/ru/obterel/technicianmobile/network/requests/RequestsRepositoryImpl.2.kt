package ru.obterel.technicianmobile.network.requests

/**
 * Entity name keys for stored request and responsible data.
 */
private const val dbRequestEntityName = "request"
private const val dbResponsibleEntityName = "responsible"
