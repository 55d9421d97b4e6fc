/*
 * Decides at launch whether saved settings let the user skip the login screen. When every stored
 * value is present and usable, init builds credentials and a host pool, starts the service through
 * the view, restarts the shared protocol instance on those hosts and opens the main screen; any
 * missing or unusable value opens login instead. onAuthDataReceived later either keeps the main
 * screen or shows an error and returns to login. It reads credentials, which only init's success
 * branch sets, so a call before that branch throws UninitializedPropertyAccessException.
 */
package ru.obterel.technicianmobile.splashscreen

import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.technicianmobile.models.Auth
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.HostPool
import ru.obterel.technicianmobile.network.auth.AuthAPI
import ru.obterel.technicianmobile.utils.Preferences

class SplashScreenPresenter(
    private val view: SplashScreenContract.View,
    private val appVersion: String,
    private val preferences: Preferences
) : SplashScreenContract.Presenter {

    private var authAPI: AuthAPI? = null
    private lateinit var credentials: Credentials

    override fun init() {
        if (preferences.containsAddressList && preferences.containsPort &&
            preferences.containsUsername && preferences.containsPassword
        ) {
            val addressList = preferences.addressList
            val port = preferences.serverPort
            val username = preferences.username
            val password = preferences.password
            val fcmToken = preferences.fcmToken

            // Present values can still be unusable: an empty address list, a negative port, or a
            // null username, password or FCM token each lead to login.
            if (addressList.isEmpty() || port < 0 ||
                username == null || password == null || fcmToken == null
            ) {
                view.openLoginScreen()
            } else {
                credentials = Credentials(username, password)
                // The host pool gets its own ArrayList copy of the stored addresses.
                val hostPool = HostPool(ArrayList(addressList), port)
                view.startService(credentials, hostPool)
                // A running shared instance is stopped first, so that configure and start bring it
                // up on these addresses and this port.
                RubegProtocol.sharedInstance.let {
                    if (it.isStarted) it.stop()
                    it.configure(hostPool.addresses, hostPool.port)
                    it.start()
                }
                // The main screen opens at once, without waiting for an auth answer.
                view.openMainScreen(credentials)
            }
        } else view.openLoginScreen()
    }

    override fun onAuthDataReceived(auth: Auth) {
        if (auth.authorized) view.openMainScreen(credentials)
        else {
            view.showErrorMessage("Такой пары логин/пароль не существует")
            view.openLoginScreen()
        }
    }

    override fun onDestroy() {
        authAPI?.onDestroy()
    }
}
