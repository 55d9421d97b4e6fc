/*
 * Tests ObjectActivity for object 1001, which is on service, using the server that LoggedInApp
 * runs. Each test first begins service for request 702 through RequestsRepository, taken from the
 * app's Kodein container, and waits until the server's record for the object carries "by". It then
 * opens the main screen and taps the first object row. Helpers read list rows by binding fresh
 * holders, wait for dialogs by tag, and choose toolbar items. The server's JSON is also touched by
 * its own threads, so reads of it are done under synchronized(app.server). close releases the app
 * after each test.
 */
package ru.obterel.technicianmobile.facility

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.shawnlin.numberpicker.NumberPicker
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.KodeinAware
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.obterel.technicianmobile.LoggedInApp
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.ResponsibleListActivity
import ru.obterel.technicianmobile.attachments.AttachmentsActivity
import ru.obterel.technicianmobile.attachments.ImageActivity
import ru.obterel.technicianmobile.main.MainActivity
import ru.obterel.technicianmobile.models.BasicServiceConfiguration
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Request
import ru.obterel.technicianmobile.network.requests.RequestsRepository

// The object screen of an object on service, opened from the objects tab, against the stand-in
@RunWith(RobolectricTestRunner::class)
class ObjectActivityTest {
    /**
     * JUnit creates a new instance for every test, so each test gets its own LoggedInApp and
     * server.
     */
    private val app = LoggedInApp()
    /**
     * A live reference into the server's data, so later reads see the server's changes to "by",
     * "end" and "lastend".
     */
    private val facility = app.server.data.getAsJsonArray("objects")[0].asJsonObject // 1001

    @After
    fun close() = app.close()

    // Object 1001's screen, opened from the objects tab of the main screen
    private fun openObject(): ObjectActivity = app.next(objectsTab(), ObjectActivity::class.java)

    // Service on object 1001 for request 702, 30 minutes, as the request screen starts it; then the
    // object tapped on the objects tab of the main screen, which is returned
    private fun objectsTab(): MainActivity {
        // The application implements KodeinAware; direct gives synchronous instance lookup.
        val kodein = (app.app as KodeinAware).kodein.direct
        val request = Request("702", "1001", "", "", 2, "", "Ложные тревоги по зоне 2", true, "", null, null, null)
        // RequestsRepository is created with the credentials as its argument.
        // BasicServiceConfiguration("1001", 1800, 0) asks for 1800 s, that is 30 minutes; the
        // callback is ignored.
        kodein.instance<Credentials, RequestsRepository>(arg = Credentials("ivanov", "1234"))
            .sendServiceRequest(BasicServiceConfiguration("1001", 1800, 0), request) {}
        // The server marks the object with "by" once service has begun. Waiting for it makes sure
        // the objects tab will list 1001.
        app.waitFor { synchronized(app.server) { facility.has("by") } }
        val main = app.openMain()
        val objects = main.findViewById<RecyclerView>(R.id.recyclerView)!!
        // The first row exists only after the objects list has arrived and been laid out.
        app.waitFor { objects.findViewHolderForAdapterPosition(0) != null }
        objects.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return main
    }

    // Each row's description as its holder shows it (the screen is too short to lay out them all)
    @Suppress("UNCHECKED_CAST")
    private fun rows(list: RecyclerView) = (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).let { adapter ->
        (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
            // Binding into a newly created holder reads every position, including rows that were
            // never laid out.
            adapter.bindViewHolder(holder, position)
            holder.itemView.findViewById<TextView>(R.id.descriptionTextView)!!.text.toString()
        }
    }

    /**
     * Finds the fragment of the given class among the screen's fragments and returns its
     * RecyclerView. It throws if no such fragment exists or if it has no view yet.
     */
    private fun tab(activity: ObjectActivity, type: Class<*>) =
        activity.supportFragmentManager.fragments.first { type.isInstance(it) }.view!!
            .findViewById<RecyclerView>(R.id.recyclerView)!!

    private fun dialog(activity: ObjectActivity, tag: String): AlertDialog {
        // Dialog fragments are shown asynchronously, so the tag is waited for before the dialog is
        // read.
        app.waitFor { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    // The toolbar menu's item chosen, and the screen it opens
    private fun <T : Activity> menu(activity: ObjectActivity, item: Int, type: Class<T>): T {
        // Drains activities already recorded as started, so the peek below sees only the one the
        // menu item opens.
        while (shadowOf(activity).nextStartedActivity != null) Unit // the main screen's permission request
        activity.onOptionsItemSelected(activity.findViewById<Toolbar>(R.id.mainToolbar)!!.menu.findItem(item))
        // The menu item may start its screen after other posted work, so the test waits before
        // taking it with app.next.
        app.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return app.next(activity, type)
    }

    @Test
    fun objectOnServiceShowsItsTabsAndIsProlongedRemindedAndEnded() {
        val activity = openObject()
        val equipment = tab(activity, EquipmentFragment::class.java)
        val events = tab(activity, EventsFragment::class.java)
        // The two tabs load separately; both are waited for before the event order is asserted.
        app.waitFor { rows(equipment) == listOf("Входная дверь", "Торговый зал") && rows(events).size == 2 }
        assertEquals(listOf("Сработка зоны 2: торговый зал", "Объект взят под охрану"), rows(events))
        assertEquals("Магазин «Берёзка»", activity.findViewById<TextView>(R.id.objectNameTextView)!!.text.toString())
        assertEquals("60", activity.findViewById<TextView>(R.id.allocatedTimeTextView)!!.text.toString())
        // Service was begun for 30 minutes, so after a few seconds the remaining time reads 00:2x.
        app.waitFor { activity.findViewById<TextView>(R.id.timeLeftTextView)!!.text.startsWith("00:2") }

        // The request's text
        activity.findViewById<View>(R.id.showTaskButton)!!.performClick()
        app.idle()
        // The task text is shown in a plain AlertDialog, whose text sits in android.R.id.message.
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!
        assertEquals("Ложные тревоги по зоне 2", text.text.toString())
        ShadowDialog.getLatestDialog().dismiss()

        // Five minutes before the end the alarm starts the reminder, which names the object
        val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Exactly one alarm is expected to be scheduled.
        val alarm = alarms.scheduledAlarms.single()
        val end = synchronized(app.server) { facility["end"].asLong }
        // The alarm must fire 5 minutes (300000 ms) before "end". The 15 s tolerance covers the
        // time between scheduling and this check.
        assertTrue(Math.abs(end - 5 * 60_000 - alarm.triggerAtTime) < 15_000)
        alarms.fireAlarm(alarm)
        // fireAlarm only delivers the intent; startServices runs the service it started, which
        // posts the reminder notification.
        app.startServices()
        val notifications = shadowOf(app.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val reminder = notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT)
        assertTrue(reminder.toString(), reminder!!.contains("Магазин «Берёзка»"))

        // Prolong by 15 minutes: the stored begin request goes again with 900 s
        assertTrue(activity.findViewById<View>(R.id.prolongServiceButton)!!.isEnabled)
        activity.findViewById<View>(R.id.prolongServiceButton)!!.performClick()
        val prolong = dialog(activity, "ProlongServiceDialog")
        // Picker value 3 is what leads to the 900 s asserted below.
        prolong.findViewById<NumberPicker>(R.id.timePicker)!!.value = 3
        prolong.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // "end" must move forward by exactly 900000 ms.
        app.waitFor { synchronized(app.server) { facility["end"].asLong } == end + 900_000 }
        // The last beginobslzay command is the prolong request; earlier ones began the service.
        assertEquals("900", app.server.received.last { it["command"]?.asString == "beginobslzay" }["minute"].asString)

        // End with a suggested result, no remarks, briefing done, request done
        activity.findViewById<View>(R.id.cancelServiceButton)!!.performClick()
        val ending = dialog(activity, "EndServiceDialog")
        val result = ending.findViewById<AutoCompleteTextView>(R.id.resultTextView)!!
        // The first suggestion offered is taken as the result.
        assertEquals("Неисправностей не выявлено", result.adapter.getItem(0))
        result.setText(result.adapter.getItem(0).toString())
        ending.findViewById<View>(R.id.remarksNotProvidedCheckbox)!!.performClick()
        ending.findViewById<View>(R.id.briefingCheckbox)!!.performClick()
        ending.findViewById<View>(R.id.taskEndCheckbox)!!.performClick()
        // OK is enabled after the result has been filled in and the three checkboxes have been
        // set.
        assertTrue(ending.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        ending.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The screen finishes once the end of service has been sent.
        app.waitFor { activity.isFinishing }
        synchronized(app.server) {
            // Ending removes "by" from the server's record and stores the chosen result under
            // lastend.rez.
            assertTrue(!facility.has("by"))
            assertEquals("Неисправностей не выявлено", facility["lastend"].asJsonObject["rez"].asString)
        }
        // Because taskEndCheckbox was ticked, an rzayavka command also reaches the server.
        app.waitFor { app.server.received.any { it["command"]?.asString == "rzayavka" } }
    }

    // Re-created (a rotation) while the end-service dialog is shown: no crash, the dialog, whose OK
    // went to the old screen, closed, and the restored events tab still filled
    @Test
    fun recreatedScreenClosesTheDialogAndFillsItsRestoredTabs() {
        // objectsTab's tap recorded the intent for ObjectActivity; the screen is built from that
        // intent so recreate can be driven by hand.
        val screen = Robolectric.buildActivity(ObjectActivity::class.java, shadowOf(objectsTab()).nextStartedActivity).setup()
        app.waitFor { screen.get().findViewById<TextView>(R.id.titleTextView)!!.text == "ivanov" }
        // Shown directly with one result suggestion and one remark suggestion.
        screen.get().showEndServiceDialog(listOf("Неисправность устранена"), listOf("Замечаний нет"))
        app.idle()
        // recreate destroys the activity and creates a new one, as a configuration change does.
        val activity = screen.recreate().get()
        app.idle()
        // No EndServiceDialog fragment is restored on the new screen.
        assertNull(activity.supportFragmentManager.findFragmentByTag("EndServiceDialog"))
        app.waitFor { rows(tab(activity, EventsFragment::class.java)).size == 2 }
        screen.pause().stop().destroy()
    }

    @Test
    fun listedMapIsDownloadedIntoTheCacheAndShown() {
        val activity = openObject()
        // The cached copy is expected at maps/1001/plan.png under cacheDir, matching the server
        // key maps\1001\plan.png.
        val map = File(activity.cacheDir, "maps/1001/plan.png")
        val bytes = app.server.files["maps\\1001\\plan.png"]!!
        app.waitFor {
            // The download service may be asked to start more than once while the lists arrive, so
            // started services are run on every poll.
            app.startServices()
            map.exists() && map.readBytes().contentEquals(bytes)
        }
        // The maps and the photos lists start the service twice: still one request per file
        assertEquals(1, app.server.received.count { it["nameinserv"]?.asString == "maps\\1001\\plan.png" })

        val attachments = menu(activity, R.id.maps, AttachmentsActivity::class.java)
        val list = attachments.findViewById<RecyclerView>(R.id.recyclerView)!!
        assertEquals(listOf("План торгового зала"), rows(list))
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val image = app.next(attachments, ImageActivity::class.java)
        // ImageActivity receives the cached file's path in the "image" extra.
        assertEquals(map.path, image.intent.getStringExtra("image"))
        // sWidth becomes positive once the downloaded map has been decoded.
        app.waitFor { image.findViewById<SubsamplingScaleImageView>(R.id.imageView)!!.sWidth > 0 }

        // A tap hides the description panel, the next one shows it again
        val panel = image.findViewById<View>(R.id.descriptionView)!!
        assertEquals("План торгового зала", image.findViewById<TextView>(R.id.descriptionTextView)!!.text.toString())
        image.findViewById<View>(R.id.imageView)!!.performClick()
        // A second of looper time lets the panel's hide or show finish before its visibility is
        // read.
        shadowOf(image.mainLooper).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, panel.visibility)
        image.findViewById<View>(R.id.imageView)!!.performClick()
        shadowOf(image.mainLooper).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, panel.visibility)
    }

    @Test
    fun responsiblePersonIsDialled() {
        val activity = openObject()
        // Waits until the presenter holds both responsible people before the list screen is
        // opened.
        app.waitFor { (activity.presenter as ObjectPresenter).responsibleList.size == 2 }
        val people = menu(activity, R.id.responsible, ResponsibleListActivity::class.java)
        val list = people.findViewById<RecyclerView>(R.id.recyclerView)!!
        // A holder at position 1 shows that both rows are laid out.
        app.waitFor { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        app.idle()

        // Смирнова has no home number: its row is hidden; her mobile is dialled
        val call = ShadowDialog.getLatestDialog()
        assertEquals("Смирнова Анна Сергеевна", call.findViewById<TextView>(R.id.nameTextView)!!.text.toString())
        assertEquals(View.GONE, call.findViewById<View>(R.id.homePhoneWrapperView)!!.visibility)
        call.findViewById<View>(R.id.mobilePhoneButton)!!.performClick()
        // The mobile button starts an ACTION_DIAL intent with a tel: URI; it is recorded on the
        // people screen.
        val dial = shadowOf(people).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+79130001122", dial.data.toString())
    }
}
