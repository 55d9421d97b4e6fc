/*
 * The sort orders for the task list; each has one radio button in SortingDialogFragment.
 */
package ru.obterel.technicianmobile.tasks

enum class Sorting {
    BY_NAME, BY_ADDRESS, BY_TIME, CONFIRMED_FIRST, COMPLETE_FIRST
}
