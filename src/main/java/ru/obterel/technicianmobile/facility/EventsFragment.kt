/*
 * Shows a pull-to-refresh list of Event rows through EventsRecyclerViewAdapter, following the same
 * pattern as EquipmentFragment. The host sets the refresh callback, waits for onViewCreated, and
 * then pushes lists through updateEventsList. The spinner stays on for at least 1500 ms from its
 * start.
 */
package ru.obterel.technicianmobile.facility

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.Event

class EventsFragment : Fragment() {

    /**
     * Called after the views and adapter exist, at the end of onCreateView.
     */
    var onViewCreated: (() -> Unit)? = null

    var isViewCreated = false

    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: EventsRecyclerViewAdapter
    private lateinit var refresher: SwipeRefreshLayout

    /**
     * Must be assigned through setOnRefreshListener before a swipe, because the swipe handler
     * calls it unguarded.
     */
    internal lateinit var refresherListener: () -> Unit
        private set
    private var refreshingStartTime: Long = 0

    /**
     * The adapter shares this instance, so updates clear and refill it.
     */
    private var events = ArrayList<Event>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_events, container, false)

        recyclerView = root.findViewById(R.id.recyclerView)
        refresher = root.findViewById(R.id.refresher)

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                recyclerView.context,
                DividerItemDecoration.VERTICAL
            )
        )
        recyclerViewAdapter = EventsRecyclerViewAdapter(events)
        recyclerView.adapter = recyclerViewAdapter

        // Throws if the fragment is not attached to an activity.
        refresher.setColorSchemeColors(ContextCompat.getColor(activity!!, R.color.colorAccent))
        refresher.setOnRefreshListener {
            refreshingStartTime = System.currentTimeMillis()
            refresherListener.invoke()
        }

        isViewCreated = true
        onViewCreated?.invoke()

        return root
    }

    val isRefreshing: Boolean
        get() {
            return refresher.isRefreshing
        }

    /**
     * Example: a stop 1600 ms after start hides the spinner at once; a stop at 1000 ms posts a
     * retry 500 ms later.
     */
    fun setRefreshing(value: Boolean) {
        if (value) {
            refreshingStartTime = System.currentTimeMillis()
            activity?.runOnUiThread { refresher.isRefreshing = true }
        } else {
            val timePassed = System.currentTimeMillis() - refreshingStartTime
            if (timePassed < 1500) {
                activity?.runOnUiThread {
                    // Created inside runOnUiThread, so the Handler posts to the main thread's
                    // looper.
                    Handler().postDelayed(
                        { setRefreshing(false) },
                        1500 - timePassed
                    )
                }
            } else {
                activity?.runOnUiThread { refresher.isRefreshing = false }
            }
        }
    }

    fun setOnRefreshListener(listener: () -> Unit) {
        refresherListener = listener
    }

    /**
     * Needs onCreateView to have run, since it uses the adapter; the stop is delayed if the
     * spinner started under 1500 ms ago.
     */
    fun updateEventsList(events: List<Event>) {
        setRefreshing(false)
        this.events.clear()
        this.events.addAll(events)
        recyclerViewAdapter.notifyDataSetChanged()
    }
}
