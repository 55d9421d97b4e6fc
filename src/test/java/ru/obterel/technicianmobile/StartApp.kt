package ru.obterel.technicianmobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import kotlinx.android.synthetic.main.activity_login.passwordTextView
import kotlinx.android.synthetic.main.activity_login.portTextView
import kotlinx.android.synthetic.main.activity_login.recyclerView
import kotlinx.android.synthetic.main.activity_login.saveButton
import kotlinx.android.synthetic.main.activity_login.usernameTextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.technicianmobile.login.LoginActivity
import ru.obterel.technicianmobile.splashscreen.SplashScreenActivity
import stubs.server.StandInServer

/**
 * The start command (README): runs the app in its host, Robolectric, against the stand-in server
 * on 127.0.0.1 (port -Dport, else a free one), and prints each screen it shows. With
 * -Dlogin="address port user password" it types them on the login screen and presses Save.
 * Not a test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        val server = StandInServer()
        val wanted = System.getProperty("port")?.toInt() ?: 0
        val port = try {
            server.start(wanted)
        } catch (e: java.net.BindException) {
            println("A stand-in server already listens on port $wanted: the app uses that one")
            wanted
        }
        val users = server.data.getAsJsonArray("users").joinToString { it.asJsonObject["user"].asString + "/" + it.asJsonObject["password"].asString }
        println("Stand-in server on 127.0.0.1:$port, users $users")

        var screen: Activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        screen = follow(screen)
        val login = System.getProperty("login")?.split(" ")?.filter { it.isNotBlank() }
        if (screen is LoginActivity && login != null && login.size == 4) {
            screen.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView
                .findViewById<EditText>(R.id.addressTextView).setText(login[0])
            screen.portTextView.setText(login[1])
            screen.usernameTextView.setText(login[2])
            screen.passwordTextView.setText(login[3])
            println("Save pressed with ${login.joinToString(" ")}")
            screen.saveButton.performClick()
            follow(screen)
        }
        RubegProtocol.sharedInstance.stop()
        server.stop()
    }

    /**
     * Lets the screen work for up to 10 s (starting the services it asks for, as Android would),
     * prints its messages, and prints it or the screen it opens.
     */
    private fun follow(screen: Activity): Activity {
        val deadline = System.currentTimeMillis() + 10_000
        var toast: String? = null
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedService?.let { startService(it) }
            ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let {
                toast = it
                println("Message: $it")
            }
            // Only this app's screens are followed (not, say, the permission request).
            val next = shadowOf(screen).nextStartedActivity
            if (next?.component != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<Activity>
                return follow(Robolectric.buildActivity(type, next).setup().get())
            }
            Thread.sleep(50)
        }
        println("Screen ${screen.javaClass.simpleName}:")
        print(screen.window.decorView, "  ")
        return screen
    }

    private fun startService(intent: Intent) {
        val type = Class.forName(intent.component!!.className)
        if (android.app.Service::class.java.isAssignableFrom(type)) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(type as Class<android.app.Service>, intent).create().startCommand(0, 1)
        }
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
        when (view) {
            is TextInputLayout -> if (view.error != null) println("$indent$id error: ${view.error}")
            is EditText -> println("$indent$id [${view.text.ifEmpty { view.hint ?: "" }}]")
            is TextView -> if (view.text.isNotBlank()) println("$indent$id: ${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), indent)
    }
}
