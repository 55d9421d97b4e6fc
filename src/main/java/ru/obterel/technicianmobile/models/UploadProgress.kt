/*
 * Pairs a file name with an integer progress value for its upload.
 */
package ru.obterel.technicianmobile.models

data class UploadProgress(
    var filename: String,
    var progress: Int
)
