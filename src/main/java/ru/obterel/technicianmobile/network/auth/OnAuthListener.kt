/*
 * Single-method callback that receives the parsed outcome of an authentication exchange.
 */
package ru.obterel.technicianmobile.network.auth

import ru.obterel.technicianmobile.models.Auth

fun interface OnAuthListener {
    fun onAuthDataReceived(auth: Auth)
}
