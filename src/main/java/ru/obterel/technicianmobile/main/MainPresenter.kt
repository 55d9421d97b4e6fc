package ru.obterel.technicianmobile.main

/**
 * Equals 3,600,000. The L suffix keeps multiples such as 24 hours (86,400,000) in Long.
 */
const val millisecondsInHour = 60 * 60 * 1000L
