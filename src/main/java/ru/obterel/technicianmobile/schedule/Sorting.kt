/*
 * Three sort orders: by name, by address, or by date.
 */
package ru.obterel.technicianmobile.schedule

enum class Sorting {
    BY_NAME,
    BY_ADDRESS,
    BY_DATE
}
