/*
 * Sort orders offered by the sorting dialog, one per radio button.
 */
package ru.obterel.technicianmobile.requests

enum class Sorting {
    BY_NAME,
    BY_ADDRESS,
    CONFIRMED_FIRST,
    COMPLETE_FIRST
}
