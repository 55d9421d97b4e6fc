/*
 * Authenticates with the server over the Rubeg protocol. Building the object subscribes it to
 * incoming text messages. sendAuthRequest sends a JSON "reg" command with the stored credentials,
 * FCM token and app version. onTextMessageReceived turns "accessdenied" and "regok" replies into
 * Auth values for onAuthListener. A reply that arrives while onAuthListener is null is lost, so
 * set the listener before sending; onDestroy ends the subscription.
 */
package ru.obterel.technicianmobile.network.auth

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.technicianmobile.models.Auth
import ru.obterel.technicianmobile.models.Credentials

internal class RPAuthAPI(
    private val protocol: RubegProtocol,
    private val credentials: Credentials,
    private val appVersion: String
) : AuthAPI {

    override var onAuthListener: OnAuthListener? = null

    init {
        protocol.subscribe(this)
    }

    override fun sendAuthRequest(fcmToken: String, complete: (Boolean) -> Unit) {
        val requestMessage = JsonObject().apply {
            addProperty("\$c\$", "reg")
            addProperty("id", "YOUR-APP-ID")
            addProperty("username", credentials.username)
            addProperty("password", credentials.password)
            addProperty("idgoogle", fcmToken)
            addProperty("ver", appVersion)
        }.toString()
        // complete gets only the protocol's send result; the server's verdict arrives later
        // through onTextMessageReceived.
        protocol.send(requestMessage, complete)
    }

    override fun onTextMessageReceived(message: String) {
        println(message)
        val jsonObject = JsonParser().parse(message).asJsonObject
        if (!jsonObject.has("\$c\$")) {
            return
        }
        val command: String = jsonObject.get("\$c\$").asString
        if (command == "accessdenied") {
            onAuthListener?.onAuthDataReceived(Auth(null, false))
            return
        }
        if (command == "regok") {
            jsonObject.apply {
                // A "regok" reply without "tid" is dropped, and the listener hears nothing.
                if (!has("tid")) {
                    return
                }
                get("tid").asString.apply {
                    onAuthListener?.onAuthDataReceived(Auth(this, true))
                }
            }
        }
    }

    override fun onDestroy() {
        protocol.unsubscribe(this)
    }
}
