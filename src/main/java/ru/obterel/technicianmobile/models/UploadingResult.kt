/*
 * Holds a read-only success flag and result string for one upload.
 */
package ru.obterel.technicianmobile.models

data class UploadingResult(
    val success: Boolean,
    val result: String
)
