package ru.obterel.technicianmobile.facility

const val PHOTO_REQUEST_CODE = 63524

/**
 * In milliseconds: 5 × 60 × 1000 = 300 000.
 */
const val REMINDER_TIME_INTERVAL: Long = 5 * 60 * 1000 //5 минут
