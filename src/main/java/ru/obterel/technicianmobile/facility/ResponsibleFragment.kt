/*
 * Shows a list of Responsible entries with swipe-to-refresh and opens a call dialog when a row is
 * tapped. The fragment owns the list object that the adapter displays, and updateResponsibleList
 * replaces its contents and stops the refresh indicator. isViewCreated and the onViewCreated
 * callback let an owner wait until the view exists. Hiding the refresh indicator is delayed so
 * that it stays visible at least 1.5 seconds after a refresh starts.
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
import ru.obterel.technicianmobile.common.CallToResponsibleDialogFragment
import ru.obterel.technicianmobile.common.ResponsibleRecyclerViewAdapter
import ru.obterel.technicianmobile.models.Responsible

class ResponsibleFragment : Fragment() {

    /**
     * Must be set through setOnRefreshListener before the first swipe, or reading the lateinit
     * field throws.
     */
    private lateinit var refresherListener: () -> Unit

    private lateinit var refresher: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView

    /**
     * Shares responsibleList with the fragment, so updateResponsibleList only has to change that
     * list and notify.
     */
    private lateinit var recyclerViewAdapter: ResponsibleRecyclerViewAdapter

    private val responsibleList = ArrayList<Responsible>()

    /**
     * Becomes true at the end of onCreateView.
     */
    var isViewCreated = false
    /**
     * Invoked on each onCreateView after the refresher and adapter are ready, so the callback may
     * already call updateResponsibleList or set isRefreshing.
     */
    var onViewCreated: (() -> Unit)? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_responsible, container, false)

        recyclerView = view.findViewById(R.id.recyclerView)
        refresher = view.findViewById(R.id.refresher)

        recyclerView.layoutManager = LinearLayoutManager(this.context)
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))

        recyclerViewAdapter = ResponsibleRecyclerViewAdapter(responsibleList)
        recyclerViewAdapter.setOnClickListener(this::onClick)
        recyclerView.adapter = recyclerViewAdapter

        refresher.setColorSchemeColors(ContextCompat.getColor(activity!!,R.color.colorAccent))
        refresher.setOnRefreshListener {
            // Records the swipe time so a quick finish still keeps the indicator up for 1.5
            // seconds.
            refreshingStartTime = System.currentTimeMillis()
            refresherListener()
        }

        isViewCreated = true
        if (onViewCreated != null) onViewCreated!!()

        return view
    }

    /**
     * Start of the current refresh in milliseconds. Before any refresh it is 0, so timePassed is
     * large and hiding happens at once.
     */
    private var refreshingStartTime: Long = 0

    var isRefreshing: Boolean
        get() = refresher.isRefreshing
        set(value) {
            // Every branch does nothing while the fragment has no activity.
            if (value) {
                refreshingStartTime = System.currentTimeMillis()
                if (activity != null) {
                    activity!!.runOnUiThread {
                        refresher.isRefreshing = true
                    }
                }
            } else {
                val timePassed = System.currentTimeMillis() - refreshingStartTime
                // Example: a refresh started at 0 and ended at 400 ms waits 1100 ms, then runs the
                // setter again. timePassed is then about 1500, so the else branch hides the
                // indicator.
                if (timePassed < 1500) {
                    if (activity != null) {
                        activity!!.runOnUiThread {
                            //keep the refresh indicator visible for at least 1.5 sec
                            Handler().postDelayed({ isRefreshing = false }, 1500 - timePassed)
                        }
                    }
                } else {
                    if (activity != null) {
                        activity!!.runOnUiThread {
                            refresher.isRefreshing = false
                        }
                    }
                }
            }
        }

    private fun onClick(view: View) {
        // The position maps into responsibleList because the adapter displays that same list.
        val position = recyclerView.getChildAdapterPosition(view)
        val responsible = responsibleList[position]

        val fragment = CallToResponsibleDialogFragment(responsible)
        activity?.supportFragmentManager?.let { fragment.show(it, "CallToResponsibleDialog") }
    }

    fun setOnRefreshListener(listener: () -> Unit) {
        refresherListener = listener
    }

    /**
     * Requires onCreateView to have run, since the adapter is created there. The indicator stops
     * subject to the 1.5-second minimum.
     */
    fun updateResponsibleList(responsibleList: List<Responsible>) {
        isRefreshing = false

        // The entries are copied, so later changes to the caller's list do not reach the screen.
        this.responsibleList.clear()
        this.responsibleList.addAll(responsibleList)
        recyclerViewAdapter.notifyDataSetChanged()
    }
}
