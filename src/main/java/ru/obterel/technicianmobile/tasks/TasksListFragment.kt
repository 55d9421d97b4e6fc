/*
 * Shows a pull-to-refresh list of tasks and passes item taps, pull-to-refresh and sort-button
 * clicks to the TasksContract.View given through setParentView. That view sends data back through
 * updateTasksList, setRefreshing and setUpdateTime. These methods touch lateinit views, so they
 * need onCreateView to have run first. taskList is the one list shared with the adapter, so it is
 * changed in place and the adapter is then notified. A scroll listener added in onResume collapses
 * the setting pane on downward scrolls and restores it on upward ones.
 */
package ru.obterel.technicianmobile.tasks

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.text.SimpleDateFormat
import java.util.Date
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.Task
import ru.obterel.technicianmobile.utils.clenchVertically
import ru.obterel.technicianmobile.utils.unclenchVertically

class TasksListFragment : Fragment() {
    private lateinit var recyclerViewAdapter: TasksRecyclerViewAdapter
    private lateinit var recyclerView: RecyclerView

    /**
     * Until setParentView is called, every forwarded event is dropped because the calls go through
     * the safe-call operator.
     */
    private var outerView: TasksContract.View? = null

    private lateinit var refresher: SwipeRefreshLayout
    private lateinit var settingPane: View
    private var scrollListener: RecyclerView.OnScrollListener? = null
    private lateinit var updateTimeTextView : TextView

    /**
     * Only the pending "less than a minute" text swap is posted here, and onStop clears it.
     */
    private val handler: Handler = Handler()
    /**
     * Set by setRefreshing(true). A later setRefreshing(false) measures the spinner's minimum
     * visible time from it.
     */
    private var refreshingStartTime: Long = 0

    /**
     * This same instance is handed to the adapter, so it must be cleared and refilled rather than
     * reassigned.
     */
    private val taskList: ArrayList<Task> = ArrayList()

    fun setParentView(view: TasksContract.View) {
        this.outerView = view
    }

    internal fun onItemClick(v: View) {
        val pos = recyclerView.getChildAdapterPosition(v)
        // A view that is not bound to an adapter item reports NO_POSITION, and indexing with it
        // would throw.
        if (pos == RecyclerView.NO_POSITION) return
        val task = taskList.get(pos)
        outerView?.onItemSelected(task)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_tasks_list, container, false)

        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        refresher = view.findViewById<SwipeRefreshLayout>(R.id.refresher)
        settingPane = view.findViewById<ConstraintLayout>(R.id.settingPane)
        updateTimeTextView = view.findViewById<TextView>(R.id.updateTimeTextView)

        recyclerViewAdapter = TasksRecyclerViewAdapter(taskList)
        recyclerViewAdapter.setOnClickListener(this::onItemClick)

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = recyclerViewAdapter
        // The color is looked up from the activity, which must be attached or the non-null
        // assertion throws.
        refresher.setColorSchemeColors(ContextCompat.getColor(activity!!, R.color.colorAccent))
        refresher.setOnRefreshListener {
            this.outerView?.onRefresh()
        }

        val sortButton = view.findViewById<ImageButton>(R.id.sortButton)
        sortButton.setOnClickListener {
            outerView?.onSortButtonClick(it)
        }
        return view
    }


    override fun onResume() {
        super.onResume()
        // Hides the setting pane while scrolling down and shows it again when scrolling up
        // One listener for the fragment's life, so a resume neither adds another nor loses the
        // state of the pane it has collapsed.
        scrollListener = scrollListener ?: object : RecyclerView.OnScrollListener() {
            // animating ignores further scrolls until the current animation reports its end.
            // visible tracks the pane's state. height is the pane's full height, stored on the
            // first collapse and used to expand it again.
            var animating: Boolean = false
            var visible: Boolean = true
            var height: Int? = null

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                fun onAnimationEnd() {
                    animating = false
                }

                when {
                    // Zero scroll counts as upward here. height is non-null by this point because
                    // visible only becomes false in the collapse branch, which stores height
                    // first.
                    dy <= 0 && !visible && !animating -> {
                        animating = true
                        visible = true
                        settingPane.unclenchVertically(height!!, ::onAnimationEnd)
                    }
                    dy > 0 && visible && !animating -> {
                        if(height == null) {
                            height = settingPane.height
                        }
                        animating = true
                        visible = false
                        settingPane.clenchVertically(::onAnimationEnd)
                    }
                }
            }
        }
        // Removing the listener before adding it keeps repeated resumes from registering it twice.
        recyclerView.removeOnScrollListener(scrollListener!!)
        recyclerView.addOnScrollListener(scrollListener!!)
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacksAndMessages(null)
    }

    fun isRefreshing(): Boolean {
        return refresher.isRefreshing
    }

    fun setRefreshing(value: Boolean) {
        if (value) {
            refreshingStartTime = System.currentTimeMillis()
            activity?.runOnUiThread { refresher.isRefreshing = true }
        } else {
            // Keep the indicator visible for at least 1.5 s
            val elapsed = System.currentTimeMillis() - refreshingStartTime
            // For example, a stop request 400 ms after start schedules a retry 1100 ms later. By
            // then elapsed is at least 1500, so the indicator is hidden.
            if (elapsed < 1500) {
                activity?.runOnUiThread {
                    Handler().postDelayed({
                        setRefreshing(false)
                    }, 1500 - elapsed)
                }
            } else activity?.runOnUiThread { refresher.isRefreshing = false }
        }
    }

    fun updateTasksList(tasks: List<Task>) {
        // This goes through the minimum-duration rule, so the list can appear before the spinner
        // disappears.
        setRefreshing(false)
        taskList.clear()
        taskList.addAll(tasks)
        recyclerViewAdapter.notifyDataSetChanged()
    }

    fun setUpdateTime(time: Long) {
        val curTime = System.currentTimeMillis()
        val date = Date(time)
        val format = SimpleDateFormat("dd.MM.yyyy HH:mm")
        val formatted = format.format(date)
        // -1 means there is no saved data. Data older than 60 000 ms shows its absolute time.
        // Anything newer shows a relative label until it turns one minute old.
        when {
            time == -1L -> updateTimeTextView.setText("Нет сохранённых данных")
            curTime - time > 60_000 -> updateTimeTextView.setText("Обновлено: $formatted")
            else -> {
                // Dropping earlier swaps ensures a stale pending update cannot overwrite a newer
                // label.
                handler.removeCallbacksAndMessages(null)
                updateTimeTextView.setText("Обновлено: меньше минуты назад")
                // The delay lands exactly at the one-minute mark. For example, data updated 20 s
                // ago gives 40 000 ms.
                handler.postDelayed({
                    updateTimeTextView.setText("Обновлено: $formatted")
                }, time + 60_000 - curTime)
            }
        }
    }
}
