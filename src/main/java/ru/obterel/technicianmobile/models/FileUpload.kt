/*
 * Upload state for one file: its name, progress and error text.
 */
package ru.obterel.technicianmobile.models

data class FileUpload(val filename: String, var progress: Int, var error: String)
