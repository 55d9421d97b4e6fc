/*
 * Declares authentication: a request carrying the FCM token, plus a listener that receives the
 * server's answer.
 */
package ru.obterel.technicianmobile.network.auth

import ru.obterel.rubegprotocol.watchers.TextMessageWatcher
import ru.obterel.technicianmobile.common.Destroyable

interface AuthAPI : TextMessageWatcher, Destroyable {
    fun sendAuthRequest(fcmToken: String, complete: (Boolean) -> Unit)
    var onAuthListener: OnAuthListener?
}
