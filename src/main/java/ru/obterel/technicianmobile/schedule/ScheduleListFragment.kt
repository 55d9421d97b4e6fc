/*
 * Shows schedule entries in a swipe-to-refresh list and forwards refresh, sort and row taps to the
 * ScheduleContract.View given to setParentView. Until setParentView is called, those events are
 * dropped, because each call goes through the nullable outerView. The owner pushes data in through
 * updateSchedule and labels its age through setUpdateTime. A scroll listener hides the setting
 * pane while scrolling down and restores it while scrolling up. The handler holds the one delayed
 * label change, which onStop cancels.
 */
package ru.obterel.technicianmobile.schedule

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.ScheduleEntry
import ru.obterel.technicianmobile.utils.clenchVertically
import ru.obterel.technicianmobile.utils.unclenchVertically

class ScheduleListFragment : Fragment() {
    /**
     * Only setUpdateTime posts here, so clearing it with a null token removes just that pending
     * label change.
     */
    private val handler = Handler()

    private lateinit var recyclerViewAdapter: ScheduleRecyclerViewAdapter
    /**
     * The adapter receives this same instance, and the list is only changed in place, never
     * replaced, so notifyDataSetChanged is enough for the adapter to show new data.
     */
    private val scheduleEntries: ArrayList<ScheduleEntry> = ArrayList()
    private var outerView: ScheduleContract.View? = null
    private lateinit var refresher: SwipeRefreshLayout
    private lateinit var updateTimeTextView: TextView
    private lateinit var recyclerView: RecyclerView
    lateinit var settingPane: View
    private var scrollListener: RecyclerView.OnScrollListener? = null

    fun setParentView(view: ScheduleContract.View) {
        outerView = view
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_schedule_list, container, false)
        recyclerView = view.findViewById(R.id.recyclerView)
        refresher = view.findViewById(R.id.refresher)
        settingPane = view.findViewById<ConstraintLayout>(R.id.settingPane)
        updateTimeTextView = view.findViewById(R.id.updateTimeTextView)

        recyclerViewAdapter = ScheduleRecyclerViewAdapter(scheduleEntries)
        recyclerViewAdapter.setOnClickListener(::onItemClick)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = recyclerViewAdapter

        refresher.setColorSchemeColors(ContextCompat.getColor(activity!!, R.color.colorAccent))
        refresher.setOnRefreshListener { outerView?.onRefresh() }

        val sortButton = view.findViewById<ImageButton>(R.id.sortButton)
        sortButton.setOnClickListener { v -> outerView?.onSortButtonClick(v) }

        return view
    }

    override fun onResume() {
        super.onResume()

        // One listener for the fragment's life, so a resume neither adds another nor loses the
        // state of the pane it has collapsed.
        scrollListener = scrollListener ?: object: RecyclerView.OnScrollListener() {
            // visible is whether the pane is shown; animating blocks a new animation until the
            // previous one calls back; height is the pane's full height, needed to restore it.
            var visible = true
            var animating = false
            var height: Int? = null

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // dy of zero counts as upward, so a scroll event with no vertical movement can
                // also reopen a hidden pane.
                if (dy <= 0 && !visible && !animating) {
                    // Scrolling up
                    animating = true
                    visible = true
                    // height is non-null here because the pane only becomes hidden in the downward
                    // branch, which stores it first.
                    settingPane.unclenchVertically(height!!) {
                        animating = false
                    }
                } else if (dy > 0 && visible && !animating) {
                    // Scrolling down
                    height = height ?: settingPane.height
                    animating = true
                    visible = false
                    settingPane.clenchVertically {
                        animating = false
                    }
                }
            }
        }
        // Removing before adding keeps a repeated onResume from registering the same listener
        // twice.
        recyclerView.removeOnScrollListener(scrollListener!!)
        recyclerView.addOnScrollListener(scrollListener!!)
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Set by setRefreshing(true); while it is 0, a stop request hides the indicator at once
     * because the difference is far over 1500.
     */
    private var refreshingStartTime = 0L
    fun isRefreshing(): Boolean {
        return refresher.isRefreshing
    }

    // Keeps the refresh indicator visible for at least 1.5 seconds
    fun setRefreshing(value: Boolean) {
        if (value) {
            refreshingStartTime = System.currentTimeMillis()
            activity?.runOnUiThread { refresher.isRefreshing = true }
        } else {
            // Example: started at 1000 ms and stopped at 1600 ms gives diff 600, so the stop is
            // retried after 900 ms, when diff is 1500 and the indicator hides.
            val diff = System.currentTimeMillis()-refreshingStartTime
            if (diff < 1500)
                activity?.runOnUiThread { Handler().postDelayed({ setRefreshing(false) }, 1500-diff) }
            else
                activity?.runOnUiThread { refresher.isRefreshing = false }
        }
    }

    fun updateSchedule(schedule: List<ScheduleEntry>) {
        // The refresh indicator is ended first, still subject to the minimum display time.
        setRefreshing(false)
        scheduleEntries.clear()
        scheduleEntries.addAll(schedule)
        recyclerViewAdapter.notifyDataSetChanged()
    }

    fun setUpdateTime(time: Long) {
        val currentTime = System.currentTimeMillis()
        val millisecondsInMinute = 1000L * 60L
        val cal = Calendar.getInstance()
        cal.time = Date(time)
        val dateFormat = "dd.MM.yyyy HH:mm"
        val calDate = SimpleDateFormat(dateFormat).format(cal.time)
        // -1 marks that nothing has been saved; the formatted date is unused in that case.
        if (time == -1L)
            updateTimeTextView.text = "Нет сохранённых данных"
        else if (currentTime - time > millisecondsInMinute)
            updateTimeTextView.text = "Обновлено: $calDate"
        else {
            // Drops an earlier pending switch so it cannot overwrite the label set now.
            handler.removeCallbacksAndMessages(null)
            updateTimeTextView.text = "Обновлено: меньше минуты назад"
            // Example: updated at 10:00:00 and called at 10:00:20 gives a 40 s delay, so the
            // absolute time appears at 10:01:00.
            handler.postDelayed({
                updateTimeTextView.text = "Обновлено: $calDate"
            }, time + millisecondsInMinute - currentTime)
        }
    }

    internal fun onItemClick(view: View) {
        vibrate()
        // Adapter position matches the index in scheduleEntries because both use the same list. A
        // row tapped after a data change, before the list is laid out again, has no position.
        val childAdapterPosition = recyclerView.getChildAdapterPosition(view)
        // Returning here avoids indexing scheduleEntries with -1.
        if (childAdapterPosition == RecyclerView.NO_POSITION) return
        val selectedEntry = scheduleEntries[childAdapterPosition]
        outerView?.onItemSelected(selectedEntry)
    }

    /**
     * Gives a 50 ms vibration; API 26 and later use a one-shot VibrationEffect at default
     * amplitude, and older versions use the duration overload.
     */
    private fun vibrate() {
        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(50)
        }
    }
}
