/*
 * Exercises the schedule tab of MainActivity against the server's schedule and objects data. It
 * covers listing, three sortings that persist when the tab is reopened, the service dialog that
 * sends beginobslto, and two refusals. Rows are found by scrolling the RecyclerView to each
 * adapter position and reading the holder bound there, because only part of the list is laid out
 * at once. Server state is changed under its lock before the tab opens. Results are polled with
 * waitFor: an object record's by field, the received commands and the latest toast.
 */
package ru.obterel.technicianmobile.schedule

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.shawnlin.numberpicker.NumberPicker
import kotlinx.android.synthetic.main.activity_main.navigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ru.obterel.technicianmobile.LoggedInApp
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.main.MainActivity

// The schedule tab against the stand-in server: listed, sorted, put on service, refused.
@RunWith(RobolectricTestRunner::class)
class ScheduleFragmentTest {
    private val app = LoggedInApp()

    @After
    fun close() = app.close()

    private fun openSchedule(): MainActivity = app.openMain().also {
        it.navigationView.selectedItemId = R.id.scheduleItem
        app.idle()
    }

    /**
     * Lookups go through main_container, the host of the current tab, rather than the whole
     * activity.
     */
    private fun MainActivity.tab(): View = findViewById(R.id.main_container)!!

    /** The row at [position], scrolled into view: the screen shows about one row at a time. */
    private fun MainActivity.row(position: Int): View? {
        val list = tab().findViewById<RecyclerView>(R.id.recyclerView)!!
        list.scrollToPosition(position)
        app.idle()
        // Returns null when no holder is bound at that position after the scroll.
        return list.findViewHolderForAdapterPosition(position)?.itemView
    }

    /** The object numbers of the rows, top to bottom. */
    private fun MainActivity.rows(): List<String?> =
        (0 until tab().findViewById<RecyclerView>(R.id.recyclerView)!!.adapter!!.itemCount)
            .map { row(it)?.findViewById<TextView>(R.id.objectIdTextView)?.text?.toString() }

    private fun MainActivity.clickRow(number: String) {
        // indexOf gives -1 for a number not listed, so no holder is found and the !! fails the
        // test.
        row(rows().indexOf(number))!!.performClick()
        app.idle()
    }

    private fun MainActivity.dialog(tag: String) =
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    /**
     * Opens the sort dialog, picks the radio button and confirms. The idles between steps run the
     * dialog's transaction and then the resorting.
     */
    private fun MainActivity.sortBy(radioButton: Int) {
        tab().findViewById<View>(R.id.sortButton)!!.performClick()
        app.idle()
        dialog("SortingDialogFragment").run {
            findViewById<View>(radioButton).performClick()
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        app.idle()
    }

    /**
     * The refusal test counts these to show that the second refusal sent nothing.
     */
    private fun beginRequests() = app.server.received.filter { it["command"]?.asString == "beginobslto" }

    @Test
    fun aScheduleEntryIsListedAndPutOnService() {
        val main = openSchedule()
        // Sorted by address until another sorting is chosen: Бердск before Новосибирск
        app.waitFor { main.rows() == listOf("1003", "1002") }
        assertEquals("Обновлено: меньше минуты назад",
            main.tab().findViewById<TextView>(R.id.updateTimeTextView)!!.text.toString())

        main.clickRow("1002")
        main.dialog("ServiceConfigurationDialog").run {
            // The entry's 45 minutes are offered; the technician takes an hour
            assertEquals("0:45", findViewById<TextView>(R.id.timeTextView).text.toString())
            // 12 steps at 300 each give 3600, the minute value asserted below.
            findViewById<NumberPicker>(R.id.timePicker).value = 12
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // Success shows on the server: object 1002's record gets the user in its by field.
        app.waitFor { synchronized(app.server) { facility("1002")["by"]?.asString == "ivanov" } }
        val begin = beginRequests().single()
        assertEquals(listOf("1002", "3600", "0"), listOf("number", "minute", "tobsl").map { begin[it].asString })
    }

    @Test
    fun theThreeSortingsOrderAsTheirComparatorsSayAndAreRemembered() {
        // A third entry, so that the three sortings give three different orders
        synchronized(app.server) {
            app.server.data.getAsJsonArray("schedule").add(JsonParser.parseString(
                """{"n_abs": "804", "user": "ivanov", "number": "1001", "status": "3", "addrnp": "Центральный район",
                "addrpo": "Новосибирск", "lat": "0", "lon": "0", "tolastdate": "01.12.2023", "dist": 0, "min": 60}"""))
        }
        val main = openSchedule()
        // Addresses: г. Бердск, г. Новосибирск, Красный проспект, г. Новосибирск, ул. Ленина
        app.waitFor { main.rows() == listOf("1003", "1002", "1001") }
        // Names: Аптека, Кафе, Магазин
        main.sortBy(R.id.byNameRadioButton)
        app.waitFor { main.rows() == listOf("1002", "1003", "1001") }
        // Last service: 01.12.2023, 20.01.2024, 15.02.2024
        main.sortBy(R.id.byDateRadioButton)
        app.waitFor { main.rows() == listOf("1001", "1003", "1002") }
        // The tab opened again keeps the sorting last chosen
        val again = openSchedule()
        app.waitFor { again.rows() == listOf("1001", "1003", "1002") }
    }

    @Test
    fun refusalsShowTheirMessages() {
        // An end one hour ahead, in epoch milliseconds written as a string, so both services count
        // as running when the tab loads.
        val later = (System.currentTimeMillis() + 3_600_000).toString()
        synchronized(app.server) {
            facility("1002").run { addProperty("by", "petrov"); addProperty("end", later) }
            facility("1003").run { addProperty("by", "ivanov"); addProperty("end", later) }
        }
        val main = openSchedule()
        app.waitFor { main.rows().size == 2 }

        // On another technician's service: the stand-in answers timedenided
        main.clickRow("1002")
        // Sent with the dialog's defaults; the refusal is seen only through the toast the test
        // waits for.
        main.dialog("ServiceConfigurationDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.waitFor { ShadowToast.getTextOfLatestToast() == "Постановка на обслуживание отклонена" }

        // Already on this technician's service: refused by the app, nothing sent
        main.clickRow("1003")
        // Checked without waiting: clickRow already idles, and this refusal comes from the app
        // itself.
        assertEquals("Объект уже на обслуживании", ShadowToast.getTextOfLatestToast())
        assertNull(main.supportFragmentManager.findFragmentByTag("ServiceConfigurationDialog"))
        // The single beginobslto is the one sent for 1002.
        assertEquals(1, beginRequests().size)
    }

    @Test
    fun aRowTappedBeforeTheRefreshedListIsLaidOutAgainIsIgnored() {
        val main = openSchedule()
        app.waitFor { main.rows().size == 2 }
        // The row view is taken before notifyDataSetChanged, so the click below hits a row whose
        // position is no longer valid; no dialog may open.
        val row = main.row(0)!!
        main.tab().findViewById<RecyclerView>(R.id.recyclerView)!!.adapter!!.notifyDataSetChanged()
        row.performClick()
        assertNull(main.supportFragmentManager.findFragmentByTag("ServiceConfigurationDialog"))
    }

    /**
     * Finds an object record by number. Every caller here holds the server lock itself.
     */
    private fun facility(number: String) =
        app.server.data.getAsJsonArray("objects").map { it.asJsonObject }.first { it["number"].asString == number }
}
