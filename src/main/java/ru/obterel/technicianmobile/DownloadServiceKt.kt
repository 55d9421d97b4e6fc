@file:JvmName("DownloadServiceKt")

package ru.obterel.technicianmobile

/**
 * Name of the HandlerThread that runs all download work.
 */
internal const val serviceThreadId = "downloadServiceThreadId"
