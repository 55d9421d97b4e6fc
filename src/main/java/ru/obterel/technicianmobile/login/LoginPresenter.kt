/*
 * Runs the login screen. It fills the fields from stored preferences, checks every field on
 * submit, and saves valid values. It then starts the background service, reconfigures the shared
 * RubegProtocol client with the new hosts, and starts the client only after an FCM token arrives.
 * The auth response is handled once per submit, and waitingForAuth guards that, so answers
 * arriving at other times are ignored.
 */
package ru.obterel.technicianmobile.login

import com.google.firebase.iid.FirebaseInstanceId
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.technicianmobile.models.Auth
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.HostPool
import ru.obterel.technicianmobile.network.auth.AuthAPI
import ru.obterel.technicianmobile.network.auth.RPAuthAPI
import ru.obterel.technicianmobile.utils.Preferences
import org.greenrobot.eventbus.EventBus

class LoginPresenter(
    private val view: LoginContract.View,
    private val preferences: Preferences,
    private val appVersion: String
): LoginContract.Presenter {
    /**
     * Set in init only when both username and password are stored, and always set in submit before
     * any auth response is accepted.
     */
    private lateinit var credentials: Credentials
    private var authAPI: AuthAPI? = null
    private var waitingForAuth = false

    override fun init() {
        val addressList = preferences.addressList
        val port = preferences.serverPort
        val username = preferences.username
        val password = preferences.password
        if (addressList.isNotEmpty()) view.setAddressList(addressList)
        // A stored port of -1 or less means no port was saved.
        if (port > -1) view.setPort(port.toString())
        if (username != null) view.setUsername(username)
        if (password != null) view.setPassword(password)
        if (username != null && password != null) credentials = Credentials(username, password)
    }

    override fun validateAddress(address: String?, index: Int): Boolean {
        return when {
            address.isNullOrBlank() -> { view.setAddressTextViewError("Поле не должно быть пустым", index); false }
            !address.matches(Regex("((1\\d{1,2}|25[0-5]|2[0-4]\\d|\\d{1,2})\\.){3}(1\\d{1,2}|25[0-5]|2[0-4]\\d|\\d{1,2})")) ->
                { view.setAddressTextViewError("Неверный формат IPv4", index); false }
            else -> { view.setAddressTextViewError(null, index); true }
        }
    }

    override fun validatePort(portStr: String?): Boolean {
        return when {
            portStr.isNullOrBlank() -> { view.setPortTextViewError("Поле не должно быть пустым"); false }
            // A blank value was already rejected above, so the value is non-null here. Digit
            // strings too long for Int, such as "99999999999", fall back to 65536 and fail the
            // limit, and "0" through "65535" pass.
            portStr.contains(Regex("[\\D]")) -> { view.setPortTextViewError("Поле не должно содержать ничего кроме цифр"); false }
            (portStr?.toIntOrNull() ?: 65536) > 65535 -> { view.setPortTextViewError("Номер порта не должен превышать 65535"); false }
            else -> { view.setPortTextViewError(null); true }
        }
    }

    override fun validateUsername(username: String?): Boolean {
        return when {
            username.isNullOrBlank() -> { view.setUsernameTextViewError("Поле не должно быть пустым"); false }
            else -> { view.setUsernameTextViewError(null); true }
        }
    }

    override fun validatePassword(password: String?): Boolean {
        return when {
            password.isNullOrBlank() -> { view.setPasswordTextViewError("Поле не должно быть пустым"); false }
            else -> { view.setPasswordTextViewError(null); true }
        }
    }

    override fun submit(
        addressList: List<String>, portStr: String, username: String, password: String
    ) {
        var addressListValidated = true
        for (i in addressList.indices) {
            // Because of the short-circuit, validation stops at the first bad address, so later
            // rows keep their old error state. An empty list counts as valid.
            addressListValidated = addressListValidated && validateAddress(addressList[i], i)
        }
        // The other fields are checked separately so that all of their errors show at once.
        val portValidated = validatePort(portStr)
        val usernameValidated = validateUsername(username)
        val passwordValidated = validatePassword(password)
        if (addressListValidated && portValidated && usernameValidated && passwordValidated) {
            preferences.addressList = addressList
            // Safe to convert because the port was checked to be at most 65535 digits-only.
            preferences.serverPort = portStr.toInt()
            preferences.username = username
            preferences.password = password
            credentials = Credentials(username, password)
            val hostPool = HostPool(ArrayList(addressList), portStr.toInt())

            view.setScrimHint("Инициализация фонового сервиса")
            view.showScrim()
            view.startService(credentials, hostPool)

            // Publishes the new credentials on the default EventBus for any subscribers.
            EventBus.getDefault().post(credentials)
            val client = RubegProtocol.sharedInstance
            // Releases the auth API left from an earlier submit before this presenter is
            // registered as the listener of the new one.
            authAPI?.onDestroy()
            authAPI = RPAuthAPI(client, credentials, appVersion).also { it.onAuthListener = this }
            // The client is stopped before it is reconfigured, so it restarts with the new hosts
            // and port.
            if (client.isStarted) client.stop()
            client.configure(hostPool.addresses, hostPool.port)

            view.setScrimHint("Регистрация")

            // Set before the client starts so the coming response is not ignored.
            waitingForAuth = true
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener {
                preferences.fcmToken = it.token
                // The network service registers; onAuthDataReceived opens the main screen.
                client.start()
            }
            FirebaseInstanceId.getInstance().instanceId.addOnFailureListener {
                // On failure the client is not started, and the scrim is removed so the user can
                // retry.
                view.showErrorMessage("Не удалось подключиться к сервисам Google")
                view.hideScrim()
            }
        }
    }

    override fun onAuthDataReceived(auth: Auth) {
        // Ignores results that no submit is waiting for, and any results after the first one.
        if (!waitingForAuth) return
        if (auth.authorized) {
            view.hideScrim()
            view.openMainScreen(credentials)
        } else {
            val client = RubegProtocol.sharedInstance
            // A rejected login stops the client, and the next submit reconfigures it.
            if (client.isStarted) client.stop()
            view.hideScrim()
            view.showErrorMessage("Такой пары логин/пароль не существует")
        }
        waitingForAuth = false
    }

    override fun onDestroy() {
        // Releases only the auth API; the shared client is left as it is.
        authAPI?.onDestroy()
    }
}
