/*
 * Shows a pull-to-refresh list of Equipment rows, keeping a list that EquipmentRecyclerViewAdapter
 * shares by reference. The host should call setOnRefreshListener before any swipe, and wait for
 * isViewCreated or onViewCreated before calling updateEquipmentList or setRefreshing. A swipe or
 * setRefreshing(true) records a start time. setRefreshing(false) then keeps the spinner visible
 * until at least 1500 ms have passed since that start.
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
import ru.obterel.technicianmobile.models.Equipment

class EquipmentFragment : Fragment() {

    /**
     * Called once at the end of onCreateView, after the views and adapter exist, so the host can
     * load data at that point.
     */
    var onViewCreated: (() -> Unit)? = null

    var isViewCreated = false

    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: EquipmentRecyclerViewAdapter
    private lateinit var refresher: SwipeRefreshLayout

    /**
     * The swipe handler calls this directly, so it has to be set through setOnRefreshListener
     * before the user can swipe.
     */
    internal lateinit var refresherListener: () -> Unit
        private set
    /**
     * Milliseconds when the spinner last started; setRefreshing(false) measures the minimum
     * display time from here.
     */
    private var refreshingStartTime: Long = 0

    /**
     * The adapter holds this same instance, so it is changed in place and never reassigned.
     */
    private var equipmentList = ArrayList<Equipment>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_equipment, container, false)

        recyclerView = root.findViewById(R.id.recyclerView)
        refresher = root.findViewById(R.id.refresher)

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                recyclerView.context,
                DividerItemDecoration.VERTICAL
            )
        )
        recyclerViewAdapter = EquipmentRecyclerViewAdapter(equipmentList)
        recyclerView.adapter = recyclerViewAdapter

        // activity!! requires the fragment to be attached here, or it throws NullPointerException.
        refresher.setColorSchemeColors(ContextCompat.getColor(activity!!, R.color.colorAccent))
        refresher.setOnRefreshListener {
            // The swipe already shows the spinner, so only the start time is recorded before
            // calling the host.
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

    fun setRefreshing(value: Boolean) {
        if (value) {
            refreshingStartTime = System.currentTimeMillis()
            activity?.runOnUiThread { refresher.isRefreshing = true }
        } else {
            val timePassed = System.currentTimeMillis() - refreshingStartTime
            // Example: a stop requested 400 ms after start reposts itself with a 1100 ms delay,
            // and that retry finds 1500 ms passed and hides the spinner. If the activity is gone,
            // nothing runs.
            if (timePassed < 1500) {
                activity?.runOnUiThread {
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
     * Stops the spinner, subject to the minimum time, then replaces the contents in place and
     * redraws all rows; this needs onCreateView to have run first.
     */
    fun updateEquipmentList(equipmentList: List<Equipment>) {
        setRefreshing(false)
        this.equipmentList.clear()
        this.equipmentList.addAll(equipmentList)
        recyclerViewAdapter.notifyDataSetChanged()
    }
}
