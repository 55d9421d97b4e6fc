package ru.obterel.technicianmobile

/**
 * Both constants are private, so only code in this file reads them.
 */
private const val serviceThreadId = "uploadServiceThreadId"
private const val maxSize = 1024
