/*
 * Checks the Requests tab of MainActivity in four ways. It must list the user's requests from the
 * server. A tap must open RequestActivity with the tapped Request and the credentials. Each of
 * four sortings must reorder the rows and be stored in PrefsUtils. A refresh or tap at an awkward
 * moment must not break it. Rows are read back as the object ids their views show, so every check
 * compares what is on screen. The expected orders come from the app's own comparators applied to
 * the requests in its local database, not from fixed lists.
 */
package ru.obterel.technicianmobile.requests

import android.app.AlertDialog
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.activity_main.navigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.obterel.technicianmobile.LoggedInApp
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.TechnicianApplication
import ru.obterel.technicianmobile.database.TechnicianDatabase
import ru.obterel.technicianmobile.main.MainActivity
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Request
import ru.obterel.technicianmobile.request.RequestActivity
import ru.obterel.technicianmobile.requests.Comparators.AddressFirstComparator
import ru.obterel.technicianmobile.requests.Comparators.CompleteFirstComparator
import ru.obterel.technicianmobile.requests.Comparators.ConfirmedFirstComparator
import ru.obterel.technicianmobile.requests.Comparators.NameFirstComparator
import ru.obterel.technicianmobile.utils.PrefsUtils

// The Requests tab lists the stand-in's requests of the user, sorts them and opens one.
// Native graphics: the map's text markers measure their text to size a bitmap; a tall screen
// shows every row.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1500dp")
class RequestsFragmentTest {
    private val app = LoggedInApp()

    @After
    fun stop() = app.close()

    /**
     * Selecting the navigation item swaps the tab in, and idle runs that transaction before the
     * caller looks for its views.
     */
    private fun openRequestsTab(): MainActivity = app.openMain().also {
        it.navigationView.selectedItemId = R.id.requestsItem
        app.idle()
    }

    private fun MainActivity.objectIds(): List<String> {
        // Only laid-out children are read, so a row off screen would be missing from the result.
        val list = findViewById<RecyclerView>(R.id.recyclerView)!!
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.objectIdTextView)!!.text.toString() }
    }

    @Test
    fun theTabListsTheUsersRequestsAndATapOpensOne() {
        val main = openRequestsTab()

        // Sorting before comparing keeps this check independent of whatever sorting is saved.
        app.waitFor { main.objectIds().sorted() == listOf("1001", "1003") }
        assertEquals("Обновлено: меньше минуты назад", main.findViewById<TextView>(R.id.updateTimeTextView)!!.text)

        // The started intent must carry the Request of the row tapped, matched by object id, which
        // ties the tap to the right position.
        main.findViewById<RecyclerView>(R.id.recyclerView)!!.getChildAt(0).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(RequestActivity::class.java.name, intent.component?.className)
        assertEquals(main.objectIds()[0], (intent.getSerializableExtra("request") as Request).objectId)
        assertEquals("ivanov", (intent.getSerializableExtra("credentials") as Credentials).username)
    }

    @Test
    fun eachSortingOrdersTheListAsItsComparatorAndIsRemembered() {
        // One more request of the user, done and unconfirmed, so that the four orders differ
        synchronized(app.server) {
            app.server.data.getAsJsonArray("requests").add(JsonParser.parseString(
                """{"n_abs": "704", "user": "ivanov", "number": "1002", "status": "1", "time": "", "text": "", "sttech": "0", "rez": "Сделано"}"""))
        }
        val main = openRequestsTab()
        app.waitFor { main.objectIds().size == 3 }
        var requests = listOf<Request>()
        // The requests the app stored are read on a separate thread, joined before the list is
        // used.
        thread { requests = (app.app as TechnicianApplication).kodein.direct.instance<TechnicianDatabase>().requestDAO().getAll() }.join()
        val comparators = mapOf(
            Sorting.BY_NAME to NameFirstComparator, Sorting.BY_ADDRESS to AddressFirstComparator,
            Sorting.CONFIRMED_FIRST to ConfirmedFirstComparator, Sorting.COMPLETE_FIRST to CompleteFirstComparator
        )
        val buttons = mapOf(
            Sorting.BY_NAME to R.id.byNameRadioButton, Sorting.BY_ADDRESS to R.id.byAddressRadioButton,
            Sorting.CONFIRMED_FIRST to R.id.confirmedFirstRadioButton, Sorting.COMPLETE_FIRST to R.id.completeFirstRadioButton
        )
        // Each comparator's order of object ids. Requiring four distinct orders means every pass
        // below changes what the screen shows, so a wait cannot pass on the previous order.
        val orders = comparators.mapValues { (_, comparator) -> requests.sortedWith(comparator).map { it.objectId } }
        assertEquals(4, orders.values.toSet().size)

        // Each pass opens the sort dialog, picks the radio button, confirms, waits for the rows to
        // match that comparator and checks that PrefsUtils now holds the sorting.
        for (sorting in listOf(Sorting.BY_NAME, Sorting.CONFIRMED_FIRST, Sorting.COMPLETE_FIRST, Sorting.BY_ADDRESS)) {
            main.findViewById<android.view.View>(R.id.sortButton)!!.performClick()
            app.idle()
            val dialog = (main.supportFragmentManager.findFragmentByTag("SortingDialogFragment") as DialogFragment).dialog as AlertDialog
            dialog.findViewById<RadioButton>(buttons.getValue(sorting))!!.performClick()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            app.waitFor { main.objectIds() == orders[sorting] }
            assertEquals(sorting, PrefsUtils(app.app).requestsSorting)
        }
    }

    @Test
    fun aRefreshRightAfterTheTabOpensReachesThePresenter() {
        val main = app.openMain()
        main.navigationView.selectedItemId = R.id.requestsItem
        // The tab switch runs at once so the fragment exists. onRefresh is then called before any
        // idle lets the fragment finish starting, and the list must still load afterwards.
        main.supportFragmentManager.executePendingTransactions()
        (main.supportFragmentManager.findFragmentById(R.id.main_container) as RequestsFragment).onRefresh()
        app.idle()
        app.waitFor { main.objectIds().sorted() == listOf("1001", "1003") }
    }

    @Test
    fun aTapOnARowRightAfterANewListArrivesOpensNothing() {
        val main = openRequestsTab()
        app.waitFor { main.objectIds().size == 2 }
        var requests = listOf<Request>()
        thread { requests = (app.app as TechnicianApplication).kodein.direct.instance<TechnicianDatabase>().requestDAO().getAll() }.join()
        val list = (main.supportFragmentManager.findFragmentById(R.id.main_container) as RequestsFragment)
            .childFragmentManager.fragments.filterIsInstance<RequestsListView>().single()
        // Before the list is laid out again, the rows have no adapter position
        list.updateRequestsList(requests)
        main.findViewById<RecyclerView>(R.id.recyclerView)!!.getChildAt(0).performClick()
        app.idle()
        // generateSequence drains every started activity until the first null, and none of them
        // may be RequestActivity.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.none { it.component?.className == RequestActivity::class.java.name })
    }
}
