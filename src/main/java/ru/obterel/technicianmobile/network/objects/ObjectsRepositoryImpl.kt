package ru.obterel.technicianmobile.network.objects

/**
 * "responsible" is also the update-time key written by RequestsRepositoryImpl; keep them in step.
 */
private const val dbObjectEntityName: String = "object"
private const val dbResponsibleEntityName: String = "responsible"
private const val dbEventEntityName: String = "event"
private const val dbEquipmentEntityName: String = "equipment"
