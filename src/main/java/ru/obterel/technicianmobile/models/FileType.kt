/*
 * Kinds a RemoteFile can have; the type is part of its key.
 */
package ru.obterel.technicianmobile.models

enum class FileType {
    PHOTO,
    MAP,
}
