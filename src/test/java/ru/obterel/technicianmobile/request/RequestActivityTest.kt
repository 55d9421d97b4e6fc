/*
 * Drives RequestActivity end to end through LoggedInApp. Each test opens the main screen, picks
 * the Requests tab, taps a row and waits until the request screen shows the connected status with
 * its service button enabled. Taps and dialog answers then go out as commands, which the tests
 * read back from the server's received list or from the request's JSON record in the server's
 * data. Replies come back while the test runs, so every check that depends on them polls through
 * app.waitFor instead of asserting at once, and app.close ends the session after each test.
 */
package ru.obterel.technicianmobile.request

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonParser
import com.shawnlin.numberpicker.NumberPicker
import kotlinx.android.synthetic.main.activity_main.navigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import ru.obterel.technicianmobile.LoggedInApp
import ru.obterel.technicianmobile.R

// The request screen, opened from the Requests tab, against the stand-in server.
// Native graphics: the Requests tab's map measures its text markers.
@RunWith(RobolectricTestRunner::class)
class RequestActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own logged-in app and
     * server, and no state carries over between tests.
     */
    private val app = LoggedInApp()

    @After
    fun stop() = app.close()

    /**
     * Looks a request up by its n_abs record number, not by the object number shown on screen; the
     * tests pair object 1003 with record 701. The lock keeps the read from racing the server's
     * updates, and first throws if no record matches.
     */
    private fun request(number: String) = synchronized(app.server) {
        app.server.data.getAsJsonArray("requests").map { it.asJsonObject }.first { it["n_abs"].asString == number }
    }

    /**
     * Entries without a command field compare as null and are left out.
     */
    private fun commands(command: String) = app.server.received.filter { it["command"]?.asString == command }

    private fun RequestActivity.button(id: Int) = findViewById<Button>(id)!!

    /**
     * The !! makes a missing view fail the test at once rather than later with a confusing
     * message.
     */
    private fun RequestActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    // The Requests tab, a tap on the row of [objectId], the screen it opens, connected
    private fun openRequest(objectId: String): RequestActivity {
        val main = app.openMain()
        main.navigationView.selectedItemId = R.id.requestsItem
        // These are lambdas rather than values, so each poll re-reads the RecyclerView and its
        // current children, which appear only after the tab's list arrives.
        val list = { main.findViewById<RecyclerView>(R.id.recyclerView)!! }
        val row = { (0 until list().childCount).map { list().getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.objectIdTextView)!!.text == objectId } }
        // Tapping before the row is bound would find nothing, so the test waits for it first.
        app.waitFor { row() != null }
        row()!!.performClick()
        // app.next returns the activity started from main. Waiting for the connected status and an
        // enabled service button keeps later taps from landing before the screen can send.
        return app.next(main, RequestActivity::class.java).also { screen ->
            app.waitFor { screen.text(R.id.statusTextView) == "Соединение установлено" && screen.button(R.id.serviceButton).isEnabled }
        }
    }

    private fun RequestActivity.dialog(tag: String): AlertDialog {
        // Idling first runs the DialogFragment's pending transaction; without it findFragmentByTag
        // returns null and the cast fails.
        app.idle()
        return (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    @Test
    fun aRequestIsConfirmedPutOnServiceAndGivenAResult() {
        val screen = openRequest("1003")
        assertEquals("Кафе «Уют»", screen.text(R.id.objectNameTextView))
        assertEquals("г. Бердск, ул. Ленина, 3", screen.text(R.id.addressTextView))
        assertEquals("12.03.2024 08:45:00", screen.text(R.id.timeTextView))

        screen.button(R.id.confirmButton).performClick()
        // Confirming sets the record's sttech to 1 on the server and unlocks the result button;
        // after both, the confirm button must be disabled.
        app.waitFor { request("701")["sttech"].asString == "1" && screen.button(R.id.sendResultButton).isEnabled }
        assertFalse(screen.button(R.id.confirmButton).isEnabled)

        screen.button(R.id.serviceButton).performClick()
        screen.dialog("RequestServiceDialog").run {
            // Picker value 4 is sent as minute 1200. The asserts across these screens fit 300 per
            // step: 3 gives 900, 4 gives 1200, 12 gives 3600.
            findViewById<NumberPicker>(R.id.timePicker)!!.value = 4
            findViewById<RadioButton>(R.id.alertButtonsOKRadioButton)!!.performClick()
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        app.waitFor { commands("beginobslzay").isNotEmpty() }
        // Only the first beginobslzay command is checked: it must name the object, the picked time
        // and the OK choice as tobsl 1.
        commands("beginobslzay")[0].run {
            assertEquals("1003", this["number"].asString)
            assertEquals("1200", this["minute"].asString)
            assertEquals("1", this["tobsl"].asString)
        }

        screen.button(R.id.sendResultButton).performClick()
        screen.dialog("RequestResultDialog").run {
            findViewById<EditText>(R.id.resultTextView)!!.setText("Датчик кухни исправен")
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // The result fragment comes from the pager's adapter, so the wait below checks the text
        // the screen itself shows as well as the server record.
        val result = (screen.findViewById<ViewPager>(R.id.contentPager)!!.adapter as ContentPagerAdapter).resultFragment
        app.waitFor { request("701")["rez"].asString == "Датчик кухни исправен" &&
            result.requireView().findViewById<TextView>(R.id.contentTextView)!!.text.toString() == "Датчик кухни исправен" }
    }

    @Test
    fun serviceOnAnUnconfirmedRequestShowsTheMessageAndSendsNothing() {
        val screen = openRequest("1003")

        screen.button(R.id.serviceButton).performClick()
        // Idling lets the toast and any dialog transaction run, so the null and empty checks below
        // are not passing just because nothing has run yet.
        app.idle()

        assertEquals("Заявка не подтверждена", ShadowToast.getTextOfLatestToast())
        assertNull(screen.supportFragmentManager.findFragmentByTag("RequestServiceDialog"))
        assertTrue(commands("beginobslzay").isEmpty())
    }

    @Test
    fun anObjectListedButNotOnServiceLeavesTheServiceButtonEnabled() {
        // A request on the user's own object, which the objects list carries while it is not on service
        synchronized(app.server) {
            // Added before the tab opens, so the first list the app loads already holds object
            // 9001.
            app.server.data.getAsJsonArray("requests").add(JsonParser.parseString(
                """{"n_abs": "705", "user": "ivanov", "number": "9001", "status": "1", "time": "", "text": "", "sttech": "0", "rez": ""}"""))
        }
        val screen = openRequest("9001")
        app.receiveObjectsList()
        assertTrue(screen.button(R.id.serviceButton).isEnabled)
    }

    @Test
    fun aMenuTapRightAfterOpeningAndARecreationKeepTheScreenWorking() {
        // Builds a second RequestActivity from the intent the tap produced, so its lifecycle can
        // be stepped by hand. The menu tap falls between resume and visible, before this screen is
        // connected.
        val controller = Robolectric.buildActivity(RequestActivity::class.java, openRequest("1003").intent).create().start().resume()
        controller.get().onOptionsItemSelected(RoboMenuItem(R.id.responsible))
        controller.visible()
        app.waitFor { controller.get().text(R.id.statusTextView) == "Соединение установлено" }
        // recreate destroys and rebuilds the activity. The pager must then refill with the
        // record's text field, and the wait compares it with the server's current value.
        controller.recreate()
        val pager = controller.get().findViewById<ViewPager>(R.id.contentPager)!!
        app.waitFor { (0 until pager.childCount).any {
            pager.getChildAt(it).findViewById<TextView>(R.id.contentTextView)!!.text.toString() == request("701")["text"].asString } }
        // Runs the second activity through to destroy so it does not outlive the test.
        controller.pause().stop().destroy()
    }
}
