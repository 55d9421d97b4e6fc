package ru.obterel.technicianmobile

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import com.google.gson.JsonObject
import java.io.Closeable
import kotlinx.android.synthetic.main.activity_login.passwordTextView
import kotlinx.android.synthetic.main.activity_login.portTextView
import kotlinx.android.synthetic.main.activity_login.recyclerView
import kotlinx.android.synthetic.main.activity_login.saveButton
import kotlinx.android.synthetic.main.activity_login.usernameTextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.rubegprotocol.watchers.TextMessageWatcher
import ru.obterel.technicianmobile.login.LoginActivity
import ru.obterel.technicianmobile.main.MainActivity
import ru.obterel.technicianmobile.splashscreen.SplashScreenActivity
import stubs.server.StandInServer

/**
 * The app as a user runs it, for the tests: the stand-in server on a free loopback port, the app
 * started at its splash screen, the login screen filled in with 127.0.0.1, that port and a user of the
 * server's data and saved, the NetworkService Android would start, registered. [mainIntent] is the
 * intent the login screen opened the main screen with. Close it after the test.
 */
class LoggedInApp(username: String = "ivanov", password: String = "1234") : Closeable {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = StandInServer()
    val port = server.start(0)
    private val services = mutableListOf<ServiceController<*>>()
    private val activities = mutableListOf<ActivityController<*>>()
    val mainIntent: Intent

    init {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        idle()
        val login = open(LoginActivity::class.java, shadowOf(splash).nextStartedActivity)
        login.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<EditText>(R.id.addressTextView)!!.setText("127.0.0.1")
        login.portTextView.setText(port.toString())
        login.usernameTextView.setText(username)
        login.passwordTextView.setText(password)
        login.saveButton.performClick()
        startServices()
        waitFor { shadowOf(login).peekNextStartedActivity() != null && RubegProtocol.sharedInstance.token != null }
        mainIntent = shadowOf(login).nextStartedActivity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Polls (running the main looper) until [condition] holds; fails after 10 s. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        assertTrue("timed out", condition())
    }

    /** Opens an activity the way Android opens it for [intent], as far as resumed; closed by [close]. */
    fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).also { activities += it }.setup().get().also { idle() }

    fun openMain(): MainActivity = open(MainActivity::class.java, mainIntent)

    /** The next activity [from] started, opened as Android would open it. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertTrue("${type.name} not started: $intent", intent?.component?.className == type.name)
        return open(type, intent)
    }

    /** Creates and starts each service the app asked Android to start since the last call. */
    fun startServices() {
        idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<android.app.Service>
            // Android keeps one instance of a running service: a later start goes to it
            val running = services.lastOrNull { it.get().javaClass == type && !shadowOf(it.get()).isStoppedBySelf }
            if (running != null) running.withIntent(intent).startCommand(0, services.size + 1)
            else services += Robolectric.buildService(type, intent).create().startCommand(0, services.size + 1)
        }
        idle()
    }

    /** Asks the server for the objects list and waits until the open screens have been given it. */
    fun receiveObjectsList() {
        var received = false
        val watcher = object : TextMessageWatcher {
            override fun onTextMessageReceived(message: String) { if ("getobjectsobsl" in message) received = true }
        }
        // Subscribed after the screens' repositories, so it hears the list after them
        RubegProtocol.sharedInstance.subscribe(watcher)
        RubegProtocol.sharedInstance.send(JsonObject().apply {
            addProperty("\$c\$", "mobiltech"); addProperty("command", "getobjectsobsl")
            addProperty("user", "ivanov"); addProperty("password", "1234")
        }.toString()) { }
        waitFor { received }
        RubegProtocol.sharedInstance.unsubscribe(watcher)
        idle()
    }

    override fun close() {
        // Their presenters stop listening to the protocol, which outlives the test.
        activities.forEach { it.pause().stop().destroy() }
        services.forEach { it.destroy() }
        RubegProtocol.sharedInstance.stop()
        server.stop()
    }
}
