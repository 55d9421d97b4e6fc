/*
 * Declares the single onDestroy callback that every presenter implementation provides.
 */
package ru.obterel.technicianmobile.common

interface BasePresenter {
    fun onDestroy()
}
