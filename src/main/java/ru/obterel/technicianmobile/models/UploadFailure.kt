/*
 * Pairs a file name with a text description of its upload failure.
 */
package ru.obterel.technicianmobile.models

data class UploadFailure(
    var filename: String,
    var description: String
)
