/*
 * Starts SplashScreenActivity through Robolectric, with the application Robolectric creates, and
 * checks where it sends the user. With nothing saved it opens LoginActivity and starts no service.
 * With saved addresses, port and login it starts NetworkService and the shared RubegProtocol, then
 * opens MainActivity with the credentials. The protocol instance is shared, so it is stopped after
 * each test.
 */
package ru.obterel.technicianmobile.splashscreen

import android.os.Looper
import java.net.DatagramSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.technicianmobile.NetworkService
import ru.obterel.technicianmobile.login.LoginActivity
import ru.obterel.technicianmobile.main.MainActivity
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.HostPool
import ru.obterel.technicianmobile.utils.PrefsUtils

// The app starts the way Android starts it, the real TechnicianApplication first.
@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = RubegProtocol.sharedInstance.stop()

    /**
     * setup runs create through resume, and idling the main looper afterwards lets queued work run
     * before the asserts.
     */
    private fun start() = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun withNothingSavedOpensTheLoginScreen() {
        val splash = start()

        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun withSavedSettingsStartsTheNetworkServiceAndTheProtocolAndOpensTheMainScreen() {
        // Port 0 lets the system pick a free UDP port; use closes the socket, leaving only the
        // number for the saved settings.
        val port = DatagramSocket(0).use { it.localPort }
        PrefsUtils(app).apply {
            addressList = listOf("127.0.0.1")
            serverPort = port
            username = "ivanov"
            password = "1234"
            fcmToken = "token"
        }

        val splash = start()

        val service = shadowOf(app).nextStartedService
        assertEquals(NetworkService::class.java.name, service.component?.className)
        // The service gets the saved credentials and a HostPool built from the saved address list
        // and port, compared by equality.
        assertEquals(Credentials("ivanov", "1234"), service.getSerializableExtra("credentials"))
        assertEquals(HostPool(arrayListOf("127.0.0.1"), port), service.getSerializableExtra("hostPool"))
        assertTrue(RubegProtocol.sharedInstance.isStarted)
        val main = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals(Credentials("ivanov", "1234"), main.getSerializableExtra("credentials"))
    }
}
