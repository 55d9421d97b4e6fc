/*
 * Declares showErrorMessage, which implementers use to present an error string.
 */
package ru.obterel.technicianmobile.common

interface ErrorReporting {
    fun showErrorMessage(message: String)
}
