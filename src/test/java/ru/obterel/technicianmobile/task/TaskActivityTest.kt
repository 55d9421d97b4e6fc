/*
 * Drives TaskActivity from a tap on the Tasks tab through confirming, service, result, rejection,
 * menus, recreation and location cleanup, against the server held by LoggedInApp. openTask stores
 * the MainActivity in main so a test can return to the tabs afterwards. Checks read the task's
 * JSON record under the server's lock, or the commands the server received, and they poll with
 * waitFor. Screen views come from the activity_task synthetic accessors, and dialogs are found by
 * fragment tag after an idle.
 */
package ru.obterel.technicianmobile.task

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.location.LocationManager
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.shawnlin.numberpicker.NumberPicker
import kotlinx.android.synthetic.main.activity_main.navigationView
import kotlinx.android.synthetic.main.activity_task.addressTextView
import kotlinx.android.synthetic.main.activity_task.confirmButton
import kotlinx.android.synthetic.main.activity_task.contentPager
import kotlinx.android.synthetic.main.activity_task.objectIdTextView
import kotlinx.android.synthetic.main.activity_task.objectNameTextView
import kotlinx.android.synthetic.main.activity_task.rejectButton
import kotlinx.android.synthetic.main.activity_task.sendResultButton
import kotlinx.android.synthetic.main.activity_task.serviceButton
import kotlinx.android.synthetic.main.activity_task.statusTextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import ru.obterel.technicianmobile.LoggedInApp
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.ResponsibleListActivity
import ru.obterel.technicianmobile.attachments.AttachmentsActivity
import ru.obterel.technicianmobile.main.MainActivity

// The task screen, opened from the Tasks tab, against the stand-in server.
// Native graphics: the Tasks tab's map measures its text markers.
@RunWith(RobolectricTestRunner::class)
class TaskActivityTest {
    private val app = LoggedInApp()
    /**
     * Set by openTask; reading it before any openTask throws, since it is lateinit.
     */
    private lateinit var main: MainActivity

    @After
    fun stop() = app.close()

    /**
     * Looks a task up by its n_abs record number; the tests pair object 1001 with record 501.
     */
    private fun task(number: String) = synchronized(app.server) {
        app.server.data.getAsJsonArray("tasks").map { it.asJsonObject }.first { it["n_abs"].asString == number }
    }

    private fun commands(command: String) = app.server.received.filter { it["command"]?.asString == command }

    // The Tasks tab, a tap on the row of [objectId], the screen it opens, connected
    private fun openTask(objectId: String): TaskActivity {
        main = app.openMain()
        main.navigationView.selectedItemId = R.id.tasksItem
        val list = { main.findViewById<RecyclerView>(R.id.recyclerView)!! }
        val row = { (0 until list().childCount).map { list().getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.objectIdTextView)!!.text == objectId } }
        app.waitFor { row() != null }
        row()!!.performClick()
        // Waiting for the connected status and an enabled service button keeps later taps from
        // landing before the screen can send.
        return app.next(main, TaskActivity::class.java).also { screen ->
            app.waitFor { screen.statusTextView.text == "Соединение установлено" && screen.serviceButton.isEnabled }
        }
    }

    private fun TaskActivity.dialog(tag: String): AlertDialog {
        app.idle()
        return (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    @Test
    fun aTaskIsConfirmedPutOnServiceAndGivenAResultAndItsObjectIsListed() {
        val screen = openTask("1001")
        assertEquals("Магазин «Берёзка»", screen.objectNameTextView.text)
        assertEquals("1001", screen.objectIdTextView.text)
        assertEquals("г. Новосибирск, ул. Ленина, 12", screen.addressTextView.text)

        screen.confirmButton.performClick()
        // Confirming moves poluch away from 0 on the server and unlocks the result button. After
        // that, both confirm and reject must be disabled.
        app.waitFor { task("501")["poluch"].asString != "0" && screen.sendResultButton.isEnabled }
        assertFalse(screen.confirmButton.isEnabled)
        assertFalse(screen.rejectButton.isEnabled)

        screen.serviceButton.performClick()
        screen.dialog("TaskServiceDialog").run {
            // 3 steps give minute 900, at 300 per step. The checkAB choice is sent as tobsl 2.
            findViewById<NumberPicker>(R.id.timePicker)!!.value = 3
            findViewById<RadioButton>(R.id.checkABRadioButton)!!.performClick()
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        app.waitFor { commands("beginobslporuch").isNotEmpty() }
        commands("beginobslporuch")[0].run {
            assertEquals("1001", this["number"].asString)
            assertEquals("900", this["minute"].asString)
            assertEquals("2", this["tobsl"].asString)
        }

        screen.sendResultButton.performClick()
        screen.dialog("TaskResultDialog").run {
            findViewById<EditText>(R.id.resultTextView)!!.setText("Датчик заменён")
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        val result = (screen.contentPager.adapter as ContentPagerAdapter).resultFragment
        app.waitFor { task("501")["rez"].asString == "Датчик заменён" &&
            result.requireView().findViewById<TextView>(R.id.contentTextView)!!.text.toString() == "Датчик заменён" }

        // Back on MainActivity, the Objects tab must now list object 1001. Its rows carry the
        // number in idTextView rather than objectIdTextView.
        main.navigationView.selectedItemId = R.id.objectsItem
        app.idle()
        app.waitFor {
            val list = main.findViewById<RecyclerView>(R.id.recyclerView)!!
            (0 until list.childCount).any { list.getChildAt(it).findViewById<TextView>(R.id.idTextView)!!.text == "1001" }
        }
    }

    @Test
    fun theMenuOpensTheObjectsMapsAndResponsiblePeople() {
        val screen = openTask("1001")
        val services = mutableListOf<Intent>()
        // The maps list is stored once the screen asks for its files to be downloaded
        app.waitFor {
            // nextStartedService removes each intent it returns, so each poll collects them into
            // services. The wait ends once one intent asks for maps/1001/plan.png.
            generateSequence { shadowOf(app.app).nextStartedService }.toCollection(services)
            services.any { it.getStringArrayListExtra("files")?.contains("maps/1001/plan.png") == true }
        }
        val menu = screen.findViewById<Toolbar>(R.id.mainToolbar)!!.menu
        generateSequence { shadowOf(screen).nextStartedActivity }.count() // the main screen's permission request

        screen.onOptionsItemSelected(menu.findItem(R.id.maps))
        // peek leaves the intent in place for the read below.
        app.waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        shadowOf(screen).nextStartedActivity.run {
            assertEquals(AttachmentsActivity::class.java.name, component?.className)
            // images holds one pair: the cached file path and its caption.
            val image = (getSerializableExtra("images") as ArrayList<*>).single() as Pair<*, *>
            assertEquals("${screen.cacheDir.absolutePath}/maps/1001/plan.png" to "План торгового зала", image)
        }

        screen.onOptionsItemSelected(menu.findItem(R.id.responsible))
        shadowOf(screen).nextStartedActivity.run {
            assertEquals(ResponsibleListActivity::class.java.name, component?.className)
            assertEquals(2, (getSerializableExtra("responsibleList") as ArrayList<*>).size)
        }
    }

    @Test
    fun aRejectionNeedsAReasonAndReachesTheServer() {
        val screen = openTask("1001")

        screen.rejectButton.performClick()
        val dialog = screen.dialog("RejectTaskDialog")
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // OK starts disabled and stays so for whitespace-only text; only a real reason enables it.
        assertFalse(ok.isEnabled)
        dialog.findViewById<EditText>(R.id.reasonTextView)!!.setText("   ")
        assertFalse(ok.isEnabled)
        dialog.findViewById<EditText>(R.id.reasonTextView)!!.setText("Нет доступа на объект")
        ok.performClick()

        // Done once the record gains otkaz and the screen is finishing.
        app.waitFor { task("501").has("otkaz") && screen.isFinishing }
        assertEquals("Нет доступа на объект", task("501")["otkaz"].asString)
    }

    @Test
    fun serviceOnAnUnconfirmedTaskShowsTheMessageAndSendsNothing() {
        val screen = openTask("1001")

        screen.serviceButton.performClick()
        app.idle()

        assertEquals("Поручение не подтверждено", ShadowToast.getTextOfLatestToast())
        assertNull(screen.supportFragmentManager.findFragmentByTag("TaskServiceDialog"))
        assertTrue(commands("beginobslporuch").isEmpty())
    }

    @Test
    fun anObjectListedButNotOnServiceLeavesTheServiceButtonEnabled() {
        // The user's only task, on his own object, which the objects list carries while it is not on service
        synchronized(app.server) {
            // Moving every existing task to petrov makes 9001 the user's only task.
            app.server.data.getAsJsonArray("tasks").onEach { it.asJsonObject.addProperty("user", "petrov") }.add(JsonParser.parseString(
                """{"n_abs": "506", "user": "ivanov", "number": "9001", "status": "1", "time": "", "timen": "", "zad": "", "poluch": "0", "rez": "", "tto": "0", "totype": "", "to_sum": 0, "to_min": 0, "contact": ""}"""))
        }
        val screen = openTask("9001")
        app.receiveObjectsList()
        assertTrue(screen.serviceButton.isEnabled)
    }

    @Test
    fun aMenuTapRightAfterOpeningAndARecreationKeepTheScreenWorking() {
        val controller = Robolectric.buildActivity(TaskActivity::class.java, openTask("1001").intent).create().start().resume()
        controller.get().onOptionsItemSelected(RoboMenuItem(R.id.responsible))
        controller.visible()
        app.waitFor { controller.get().statusTextView.text == "Соединение установлено" }
        controller.recreate()
        val pager = controller.get().contentPager
        app.waitFor { (0 until pager.childCount).any {
            pager.getChildAt(it).findViewById<TextView>(R.id.contentTextView)!!.text.toString() == task("501")["zad"].asString } }
        controller.pause().stop().destroy()
    }

    @Test
    fun aPauseAndResumeWithoutAStopLeaveNoLocationUpdatesAfterTheStop() {
        val intent = openTask("1001").intent
        // Granting both location permissions lets the activity built below register for updates.
        shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.app.getSystemService(LocationManager::class.java))
        val controller = Robolectric.buildActivity(TaskActivity::class.java, intent).setup()
        app.waitFor { locations.locationUpdateListeners.isNotEmpty() }
        // A pause and resume without a stop; after the final stop, no listener may remain.
        controller.pause().resume()
        Thread.sleep(500) // time for start-up work off the main thread
        controller.pause().stop().destroy()
        // Idling runs anything posted during stop and destroy before the listeners are counted.
        app.idle()
        assertTrue(locations.locationUpdateListeners.isEmpty())
    }
}
