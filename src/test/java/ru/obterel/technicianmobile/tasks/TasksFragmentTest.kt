/*
 * Robolectric tests of the main screen's Tasks tab, run against the logged-in app fixture and its
 * server data. They check four things: the user's tasks are listed and a tap starts TaskActivity
 * with the task and credentials; each of the five sortings orders the rows as its comparator does
 * and is saved; a refresh right after opening still fills the list, and a new list invalidates the
 * map view; and recreating the activity with a sorting dialog open goes through. The tests drive
 * views directly, then wait on the fixture until the expected rows appear.
 */
package ru.obterel.technicianmobile.tasks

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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.obterel.technicianmobile.LoggedInApp
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.TechnicianApplication
import ru.obterel.technicianmobile.database.TechnicianDatabase
import ru.obterel.technicianmobile.main.MainActivity
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Task
import ru.obterel.technicianmobile.task.TaskActivity
import ru.obterel.technicianmobile.tasks.Comparators.AddressFirstComparator
import ru.obterel.technicianmobile.tasks.Comparators.CompleteFirstComparator
import ru.obterel.technicianmobile.tasks.Comparators.ConfirmedFirstComparator
import ru.obterel.technicianmobile.tasks.Comparators.NameFirstComparator
import ru.obterel.technicianmobile.tasks.Comparators.TimeFirstComparator
import ru.obterel.technicianmobile.utils.PrefsUtils

// The Tasks tab lists the stand-in's tasks of the user, sorts them and opens one.
// Native graphics: the map's text markers measure their text to size a bitmap; a tall screen
// shows every row.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1500dp")
class TasksFragmentTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own fixture, and
     * stop closes it after each test.
     */
    private val app = LoggedInApp()

    @After
    fun stop() = app.close()

    /**
     * The tab is switched through the bottom navigation, then queued work runs, so the tab's
     * fragment is in place before any rows are read.
     */
    private fun openTasksTab(): MainActivity = app.openMain().also {
        it.navigationView.selectedItemId = R.id.tasksItem
        app.idle()
    }

    /**
     * This gives the texts of the view with this id in each row the list has laid out. Rows that
     * are not children are missed, and the !! fails the test if a row lacks the view.
     */
    private fun MainActivity.column(id: Int): List<String> {
        val list = findViewById<RecyclerView>(R.id.recyclerView)!!
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id)!!.text.toString() }
    }

    @Test
    fun theTabListsTheUsersTasksAndATapOpensOne() {
        val main = openTasksTab()

        // The ids are sorted so the check holds under any saved sorting. It polls until the user's
        // two tasks, object ids 1001 and 1002, are drawn.
        app.waitFor { main.column(R.id.objectIdTextView).sorted() == listOf("1001", "1002") }
        assertEquals("Обновлено: меньше минуты назад", main.findViewById<TextView>(R.id.updateTimeTextView)!!.text)

        // Robolectric records the started intent instead of launching TaskActivity, and
        // nextStartedActivity returns it. The expected object id is the first row's, whatever the
        // order.
        main.findViewById<RecyclerView>(R.id.recyclerView)!!.getChildAt(0).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(TaskActivity::class.java.name, intent.component?.className)
        assertEquals(main.column(R.id.objectIdTextView)[0], (intent.getSerializableExtra("task") as Task).objectId)
        assertEquals("ivanov", (intent.getSerializableExtra("credentials") as Credentials).username)
    }

    @Test
    fun eachSortingOrdersTheListAsItsComparatorAndIsRemembered() {
        // Two more tasks of the user, so that the five orders differ
        synchronized(app.server) {
            // Locking the server keeps its own threads off the data tree while the array changes.
            // One added task has a third object id; the other is a second task on object 1001 with
            // a received date and a result.
            app.server.data.getAsJsonArray("tasks").run {
                add(JsonParser.parseString("""{"n_abs": "504", "user": "ivanov", "number": "1003", "status": "1", "time": "", "timen": "15.03.2024 10:00:00", "zad": "", "poluch": "0", "rez": "", "tto": "0", "totype": "", "to_sum": 0, "to_min": 0, "contact": ""}"""))
                add(JsonParser.parseString("""{"n_abs": "505", "user": "ivanov", "number": "1001", "status": "1", "time": "", "timen": "10.03.2024 10:00:00", "zad": "", "poluch": "10.03.2024", "rez": "Сделано", "tto": "0", "totype": "", "to_sum": 0, "to_min": 0, "contact": ""}"""))
            }
        }
        val main = openTasksTab()
        app.waitFor { main.column(R.id.objectIdTextView).size == 4 }
        var tasks = listOf<Task>()
        // The stored tasks are read on another thread, which is joined at once, so the query does
        // not run on the test's main thread.
        thread { tasks = (app.app as TechnicianApplication).kodein.direct.instance<TechnicianDatabase>().taskDAO().getAll() }.join()
        val comparators = mapOf(
            Sorting.BY_NAME to NameFirstComparator, Sorting.BY_ADDRESS to AddressFirstComparator,
            Sorting.BY_TIME to TimeFirstComparator, Sorting.CONFIRMED_FIRST to ConfirmedFirstComparator,
            Sorting.COMPLETE_FIRST to CompleteFirstComparator
        )
        val buttons = mapOf(
            Sorting.BY_NAME to R.id.byNameRadioButton, Sorting.BY_ADDRESS to R.id.byAddressRadioButton,
            Sorting.BY_TIME to R.id.byTimeRadioButton, Sorting.CONFIRMED_FIRST to R.id.confirmedFirstRadioButton,
            Sorting.COMPLETE_FIRST to R.id.completeFirstRadioButton
        )
        // This holds the expected appointed times per sorting, in row order. The distinct check
        // that follows ensures a wrong comparator or a missed pick shows up as a different column.
        val orders = comparators.mapValues { (_, comparator) -> tasks.sortedWith(comparator).map { it.appointedTime } }
        assertEquals(5, orders.values.toSet().size)

        // All five orders differ, so each pick changes the rows, and waitFor cannot pass on the
        // order left by the previous pick.
        for (sorting in listOf(Sorting.BY_NAME, Sorting.BY_TIME, Sorting.CONFIRMED_FIRST, Sorting.COMPLETE_FIRST, Sorting.BY_ADDRESS)) {
            main.findViewById<android.view.View>(R.id.sortButton)!!.performClick()
            app.idle()
            val dialog = (main.supportFragmentManager.findFragmentByTag("SortingDialogFragment") as DialogFragment).dialog as AlertDialog
            dialog.findViewById<RadioButton>(buttons.getValue(sorting))!!.performClick()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            app.waitFor { main.column(R.id.appointedTimeTextView) == orders[sorting] }
            assertEquals(sorting, PrefsUtils(app.app).tasksSorting)
        }
    }

    @Test
    fun aRefreshRightAfterTheTabOpensWorksAndANewListRedrawsTheMap() {
        val main = app.openMain()
        main.navigationView.selectedItemId = R.id.tasksItem
        // The tab switch is committed now, without idling, so onRefresh below reaches the new
        // fragment before that fragment's own loading has run.
        main.supportFragmentManager.executePendingTransactions()
        val fragment = main.supportFragmentManager.findFragmentById(R.id.main_container) as TasksFragment
        fragment.onRefresh()
        app.idle()
        app.waitFor { main.column(R.id.objectIdTextView).size == 2 }

        main.findViewById<android.view.View>(R.id.changeViewButton)!!.performClick()
        app.idle()
        // single fails the test unless the change view button left exactly one TasksMapFragment
        // among the tab fragment's children.
        val map = fragment.childFragmentManager.fragments.filterIsInstance<TasksMapFragment>().single()
        val mapView = map.requireView().findViewById<MapView>(R.id.mapView)!!
        var tasks = listOf<Task>()
        thread { tasks = (app.app as TechnicianApplication).kodein.direct.instance<TechnicianDatabase>().taskDAO().getAll() }.join()
        // The flag is cleared first, so the assertion sees only an invalidation caused by
        // updateTasksList.
        shadowOf(mapView).clearWasInvalidated()
        map.updateTasksList(tasks)
        assertTrue(shadowOf(mapView).wasInvalidated())
    }

    @Test
    fun anOpenSortingDialogOfEitherTabSurvivesARecreation() {
        // A controller is used instead of the fixture so that recreate can be called. That is why
        // the activity is taken down by hand at the end.
        val main = Robolectric.buildActivity(MainActivity::class.java, app.mainIntent).setup()
        for (tab in listOf(R.id.tasksItem, R.id.requestsItem)) {
            main.get().navigationView.selectedItemId = tab
            app.idle()
            main.get().findViewById<android.view.View>(R.id.sortButton)!!.performClick()
            app.idle()
            // The recreation happens with the sorting dialog open. Afterwards, no fragment must be
            // found under the dialog's tag.
            main.recreate()
            app.idle()
            assertNull(main.get().supportFragmentManager.findFragmentByTag("SortingDialogFragment"))
        }
        main.pause().stop().destroy()
    }
}
