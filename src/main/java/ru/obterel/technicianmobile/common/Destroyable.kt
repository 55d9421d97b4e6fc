/*
 * Declares an onDestroy callback with the same signature as BasePresenter's.
 */
package ru.obterel.technicianmobile.common

interface Destroyable {
    fun onDestroy()
}
