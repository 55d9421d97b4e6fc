/*
 * Tests MainActivity with LoggedInApp: the objects tab and its order, the lunch and office toggles
 * that follow the server's replies, logout, back navigation and the what's-new panel. select runs
 * a toolbar item through onOptionsItemSelected and idles the main looper. sent returns the last
 * message of a given command that the server received, or null. The server's data is edited under
 * synchronized(server) because the server's own thread reads it.
 */
package ru.obterel.technicianmobile.main

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import kotlinx.android.synthetic.main.activity_main.latestChangesView
import kotlinx.android.synthetic.main.activity_main.closeButton
import kotlinx.android.synthetic.main.activity_main.mainToolbar
import kotlinx.android.synthetic.main.activity_main.navigationView
import kotlinx.android.synthetic.main.activity_main.statusTextView
import kotlinx.android.synthetic.main.activity_main.statusTimeTextView
import kotlinx.android.synthetic.main.activity_main.titleTextView
import kotlinx.android.synthetic.main.activity_main.whatIsNewTitleTextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.technicianmobile.LoggedInApp
import ru.obterel.technicianmobile.NetworkService
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.facility.ObjectActivity
import ru.obterel.technicianmobile.login.LoginActivity
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Facility
import ru.obterel.technicianmobile.objects.ObjectsFragment

// The main screen, its user menu and the objects tab against the stand-in server.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = LoggedInApp()
    private val server = app.server

    @After
    fun stop() = app.close()

    private fun MainActivity.item(id: Int) = mainToolbar.menu.findItem(id)

    private fun MainActivity.select(id: Int) = onOptionsItemSelected(item(id)).also { app.idle() }

    /**
     * The last match is taken because the same command can be sent more than once.
     */
    private fun sent(command: String) = server.received.lastOrNull { it["command"]?.asString == command }

    @Test
    fun showsTheUserAndTheObjectsOnServiceSortedAndOpensOne() {
        synchronized(server) {
            // The first two objects are marked as on service by ivanov, ending an hour (3600000
            // ms) from now, so both appear in the tab.
            for (facility in server.data.getAsJsonArray("objects").map { it.asJsonObject }.take(2)) {
                facility.addProperty("by", "ivanov")
                facility.addProperty("end", (System.currentTimeMillis() + 3_600_000).toString())
            }
        }
        val main = app.openMain()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)!!
        @Suppress("UNCHECKED_CAST")
        val rows = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Binds a fresh holder of view type 0, so any position can be read without laying out the
        // list.
        val name = { position: Int ->
            val row = rows.createViewHolder(list, 0).also { rows.bindViewHolder(it, position) }
            row.itemView.findViewById<TextView>(R.id.nameTextView)!!.text.toString()
        }

        app.waitFor { rows.itemCount == 2 }
        assertEquals("ivanov", main.titleTextView.text.toString())
        assertEquals("Соединение установлено", main.statusTextView.text.toString())
        assertEquals("Обновлено: меньше минуты назад", main.findViewById<TextView>(R.id.updateTimeTextView)!!.text.toString())
        // Аптека «Здоровье» comes first, although Магазин «Берёзка» is first in the server's
        // objects array.
        assertEquals(listOf("Аптека «Здоровье»", "Магазин «Берёзка»"), listOf(name(0), name(1)))
        // Lets posted work run so the list has laid-out children before getChildAt(0).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        list.getChildAt(0).performClick()
        val objectScreen = app.next(main, ObjectActivity::class.java)
        // Row 0 opens object 1002, and the screen is handed the logged-in credentials.
        assertEquals("1002", (objectScreen.intent.getSerializableExtra("object") as Facility).id)
        assertEquals(Credentials("ivanov", "1234"), objectScreen.intent.getSerializableExtra("credentials"))
    }

    @Test
    fun lunchStartsAndEndsOnTheUsersObjectFollowingTheReplies() {
        val main = app.openMain()
        // The lunch item becomes enabled only once the user's own object has arrived.
        app.waitFor { main.item(R.id.lunch).isEnabled }

        main.select(R.id.lunch)
        app.waitFor { main.item(R.id.lunch).title == "Закончить обед" }
        // The lanch command carries the user's object number, 9001.
        assertEquals("9001", sent("lanch")!!["number"].asString)
        assertFalse(main.item(R.id.office).isEnabled)
        // The status timer counts down from an hour, so it soon reads 00:59:.
        app.waitFor { main.statusTimeTextView.text.startsWith("00:59:") }

        main.select(R.id.lunch)
        app.waitFor { main.item(R.id.lunch).title == "Обед" }
        assertEquals("9001", sent("lanchend")!!["number"].asString)
        assertEquals("", main.statusTimeTextView.text.toString())
        // Lunch is taken once a day; office is open again.
        assertFalse(main.item(R.id.lunch).isEnabled)
        assertEquals(true, main.item(R.id.office).isEnabled)
    }

    @Test
    fun officeSendsTheChosenMinutesAndReason() {
        val main = app.openMain()
        app.waitFor { main.item(R.id.office).isEnabled }

        main.select(R.id.office)
        val dialog = (main.supportFragmentManager.findFragmentByTag("ConfigureOfficeDialog") as DialogFragment).dialog as AlertDialog
        // Picker value 1 is sent as min 10.
        dialog.findViewById<NumberPicker>(R.id.timePicker).value = 1
        dialog.findViewById<TextView>(R.id.reasonsTextView).text = "Совещание"
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        app.waitFor { main.item(R.id.office).title == "Закончить офис" }
        val office = sent("office")!!
        assertEquals(10, office["min"].asInt)
        assertEquals("Совещание", office["pri"].asString)
    }

    @Test
    fun logoutStopsTheServiceAndTheProtocolAndOpensTheLoginScreen() {
        // Built by hand so the test can destroy the screen after logout.
        val screen = Robolectric.buildActivity(MainActivity::class.java, app.mainIntent).setup()
        val main = screen.get()
        // Consumes the permission request's activity, so app.next later finds LoginActivity.
        shadowOf(main).nextStartedActivity // the permission request
        app.waitFor { main.item(R.id.office).isEnabled } // the user's object has arrived

        main.select(R.id.logout)
        app.waitFor { main.isFinishing }
        // The lifecycle is finished before the started activity and the stopped service are read.
        screen.pause().stop().destroy()
        app.next(main, LoginActivity::class.java)
        assertFalse(RubegProtocol.sharedInstance.isStarted)
        assertEquals(NetworkService::class.java.name, shadowOf(app.app).nextStoppedService?.component?.className)
    }

    @Test
    fun backReturnsToTheObjectsTabAndThenLeavesTheScreen() {
        val main = app.openMain()
        // Switching to the schedule tab gives the first back press a tab to return from.
        main.navigationView.selectedItemId = R.id.scheduleItem
        app.idle()
        main.onBackPressed()
        app.idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_container) is ObjectsFragment)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun whatIsNewHidesAndStaysHiddenAfterClose() {
        val main = app.openMain()
        assertEquals(View.VISIBLE, main.latestChangesView.visibility)
        assertEquals("Что нового в версии 1.0", main.whatIsNewTitleTextView.text.toString())

        main.closeButton.performClick()
        // A second of looper time lets the hide finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, main.latestChangesView.visibility)
        // A newly opened main screen also keeps the panel hidden, so the close was remembered.
        assertEquals(View.GONE, app.openMain().latestChangesView.visibility)
    }
}
