/*
 * Lists the three kinds of service stored in ServiceMeta.type.
 */
package ru.obterel.technicianmobile.models

enum class ServiceType {
    TASK,
    REQUEST,
    SERVICE
}
