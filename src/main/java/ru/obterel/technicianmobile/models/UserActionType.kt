/*
 * Enumerates three user action kinds: lunch, office and exchange.
 */
package ru.obterel.technicianmobile.models

enum class UserActionType {
    LUNCH,
    OFFICE,
    EXCHANGE
}
