package ru.obterel.technicianmobile

import android.app.Service
import android.content.Intent
import android.os.IBinder

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.rubegprotocol.watchers.ReconnectWatcher
import ru.obterel.technicianmobile.models.Auth
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.HostPool
import ru.obterel.technicianmobile.network.auth.AuthAPI
import ru.obterel.technicianmobile.network.auth.OnAuthListener
import ru.obterel.technicianmobile.network.auth.RPAuthAPI
import ru.obterel.technicianmobile.utils.Preferences

/**
 * Keeps the user registered with the server while the app runs. It registers when started (with
 * the saved push token and the app version) and again after every reconnect, since the next host
 * does not know the user yet; the token from "regok" is handed to the protocol.
 */
class NetworkService : Service(), KodeinAware, ReconnectWatcher, OnAuthListener {

    override val kodein by closestKodein()
    private val protocol: RubegProtocol by instance()
    private val preferences: Preferences by instance()
    private var authAPI: AuthAPI? = null

    companion object {
        @Volatile
        private var alive = false

        /**
         * True from the service's creation to its destruction, so screens start it only once.
         */
        fun isAlive(): Boolean = alive
    }

    override fun onCreate() {
        super.onCreate()
        alive = true
        protocol.subscribe(this)
        EventBus.getDefault().register(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val credentials = intent?.getSerializableExtra("credentials") as? Credentials
            ?: return START_NOT_STICKY
        val hostPool = intent.getSerializableExtra("hostPool") as? HostPool
        // Restarted with its intent after the process was killed, the service brings the protocol
        // back itself; otherwise the screen that started it has configured it.
        if (hostPool != null && !protocol.isStarted) {
            protocol.configure(hostPool.addresses, hostPool.port)
        }
        onCredentials(credentials)
        register()
        return START_REDELIVER_INTENT
    }

    /**
     * New credentials saved on the login screen while the service runs: the next registration
     * uses them.
     */
    @Subscribe
    fun onCredentials(credentials: Credentials) {
        authAPI?.onDestroy()
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        authAPI = RPAuthAPI(protocol, credentials, version).also { it.onAuthListener = this }
    }

    override fun onReconnect() {
        register()
    }

    private fun register() {
        authAPI?.sendAuthRequest(preferences.fcmToken ?: "") {}
    }

    /**
     * A refused user is not kept registered: the service ends, and the next login starts a new one
     * that registers at once.
     */
    override fun onAuthDataReceived(auth: Auth) {
        if (auth.authorized) protocol.token = auth.token
        else stopSelf()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        protocol.unsubscribe(this)
        authAPI?.onDestroy()
        authAPI = null
        alive = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
