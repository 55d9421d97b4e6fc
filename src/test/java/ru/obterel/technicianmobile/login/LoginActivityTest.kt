/*
 * Drives LoginActivity against a StandInServer listening on a port the system chooses. submit
 * fills the first address row and the form, presses save, and then runs by hand the NetworkService
 * the screen asked for, because Robolectric only records started services. A successful login
 * shows as the next started activity together with RubegProtocol's shared token. Failures show as
 * toasts, field errors and empty PrefsUtils. After each test the service, the shared protocol and
 * the server are stopped in that order, because sharedInstance outlives the test.
 */
package ru.obterel.technicianmobile.login

import android.os.Looper
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.android.synthetic.main.activity_login.addButton
import kotlinx.android.synthetic.main.activity_login.passwordTextView
import kotlinx.android.synthetic.main.activity_login.portTextInputLayout
import kotlinx.android.synthetic.main.activity_login.portTextView
import kotlinx.android.synthetic.main.activity_login.recyclerView
import kotlinx.android.synthetic.main.activity_login.removeButton
import kotlinx.android.synthetic.main.activity_login.saveButton
import kotlinx.android.synthetic.main.activity_login.usernameTextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.rubegprotocol.watchers.TextMessageWatcher
import ru.obterel.technicianmobile.NetworkService
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.main.MainActivity
import ru.obterel.technicianmobile.utils.PrefsUtils
import stubs.server.StandInServer

// Log in against the stand-in server on loopback, registered by the NetworkService.
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer()
    /**
     * start(0) lets the system pick a free port; the returned port is typed into the form.
     */
    private val port = server.start(0)
    /**
     * Stays null unless a submit made the screen start the service; one test asserts that it is
     * still null.
     */
    private var service: ServiceController<NetworkService>? = null

    @After
    fun stop() {
        service?.destroy()
        RubegProtocol.sharedInstance.stop()
        server.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup runs create, start and resume, and idling then flushes posted work so the address row
     * exists.
     */
    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get().also { idle() }

    /**
     * Only rows that have been laid out have a holder; other positions fail on the !! check.
     */
    private fun LoginActivity.addressRow(position: Int) =
        recyclerView.findViewHolderForAdapterPosition(position)!!.itemView

    private fun LoginActivity.submit(address: String, port: String, username: String, password: String) {
        addressRow(0).findViewById<EditText>(R.id.addressTextView).setText(address)
        portTextView.setText(port)
        usernameTextView.setText(username)
        passwordTextView.setText(password)
        saveButton.performClick()
        idle()
        // Android would start the service the screen asked for.
        shadowOf(app).nextStartedService?.let {
            // create followed by startCommand(0, 1) runs onStartCommand with flags 0 and start id
            // 1, as the system would.
            service = Robolectric.buildService(NetworkService::class.java, it).create().startCommand(0, 1)
        }
    }

    /**
     * Registration and replies happen off the main thread, so this polls for up to 10 s, sleeping
     * 20 ms and idling the main looper between checks. The final assert fails the test if the
     * condition is still false.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        assertTrue(condition())
    }

    @Test
    fun loginStoresTheSettingsRegistersAndOpensTheMainScreen() {
        val replies = mutableListOf<String>()
        // Subscribed before login so that the regok reply is captured.
        RubegProtocol.sharedInstance.subscribe(object : TextMessageWatcher {
            override fun onTextMessageReceived(message: String) { replies.add(message) }
        })
        val login = open()

        login.submit("127.0.0.1", port.toString(), "ivanov", "1234")

        // Both are needed: the main screen has been started and the protocol holds a token.
        waitFor { shadowOf(login).peekNextStartedActivity() != null && RubegProtocol.sharedInstance.token != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        // The server records messages keyed by "$c$"; the reg message carries the username.
        val reg = server.received.first { it["\$c\$"].asString == "reg" }
        assertEquals("ivanov", reg["username"].asString)
        val regok = replies.first { it.contains("regok") }
        // The regok reply contains the token in quotes, tying the stored token to that reply.
        assertTrue(regok.contains("\"${RubegProtocol.sharedInstance.token}\""))
        PrefsUtils(app).run {
            assertEquals(listOf("127.0.0.1"), addressList)
            assertEquals(port, serverPort)
            assertEquals("ivanov", username)
            assertEquals("1234", password)
            // The FCM token kept in preferences is the one sent as idgoogle.
            assertEquals(fcmToken, reg["idgoogle"].asString)
        }
    }

    @Test
    fun aWrongPasswordShowsItsMessage() {
        val login = open()

        login.submit("127.0.0.1", port.toString(), "ivanov", "0000")

        // The server rejects the password 0000, and the screen reports this in a toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "Такой пары логин/пароль не существует" }
        assertNull(shadowOf(login).nextStartedActivity)
        assertNull(RubegProtocol.sharedInstance.token)
    }

    @Test
    fun anEmptyPortAndABadAddressShowTheirMessagesAndSaveNothing() {
        val login = open()

        // 300 is outside 0–255, so the address is not valid IPv4, and the port is left empty.
        login.submit("300.1.1.1", "", "ivanov", "1234")

        val addressLayout = login.addressRow(0).findViewById<TextInputLayout>(R.id.addressTextInputLayout)
        assertEquals("Неверный формат IPv4", addressLayout.error)
        assertEquals("Поле не должно быть пустым", login.portTextInputLayout.error)
        // A failed validation stores none of the four settings and starts no service.
        PrefsUtils(app).run { assertFalse(containsAddressList || containsPort || containsUsername || containsPassword) }
        assertNull(service)
    }

    // The rows refilled from the saved addresses, as each return to the screen does: an edit is
    // still checked once, for its own row
    @Test
    fun aRefilledAddressRowIsCheckedOncePerEdit() {
        val login = open()
        // The adapter's validation action is replaced by one that records each (address, position)
        // pair.
        val adapter = login.recyclerView.adapter as IPAddressesRecyclerViewAdapter
        val checked = mutableListOf<Pair<String?, Int>>()
        adapter.setValidationAction { address, position -> checked += address to position }
        login.addressRow(0).findViewById<EditText>(R.id.addressTextView).setText("10.0.0.1")
        // Baseline: the checks that a single edit triggers before any refill.
        val once = checked.toList()
        // The rows are refilled twice. If each refill added another watcher, the later edit would
        // be checked more often than the baseline.
        repeat(2) {
            adapter.setAddressList(listOf("10.0.0.1"))
            idle()
        }
        checked.clear()
        login.addressRow(0).findViewById<EditText>(R.id.addressTextView).setText("10.0.0.1")
        assertEquals(once, checked)
    }

    @Test
    fun addAndRemoveKeepOneToThreeAddressRows() {
        val login = open()
        val rows = { login.recyclerView.adapter!!.itemCount }
        assertFalse(login.removeButton.isEnabled)

        // Starting from one row, the first two clicks reach three rows. The third click is refused
        // with the toast, and the add button is left disabled.
        repeat(3) { login.addButton.performClick() }
        idle()
        assertEquals(3, rows())
        assertFalse(login.addButton.isEnabled)
        assertEquals("Достигнуто максимальное число IP-адресов", ShadowToast.getTextOfLatestToast())

        // The first two clicks bring the list back to one row. The third is refused with the
        // toast, and the remove button is left disabled.
        repeat(3) { login.removeButton.performClick() }
        idle()
        assertEquals(1, rows())
        assertFalse(login.removeButton.isEnabled)
        assertEquals("Необходимо указать по крайней мере один IP-адрес", ShadowToast.getTextOfLatestToast())
    }
}
