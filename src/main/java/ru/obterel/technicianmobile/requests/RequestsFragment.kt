/*
 * Hosts the requests screen as a two-page pager, with the list page at position 0 and the map page
 * at position 1, plus a floating button that switches between them and swaps its icon. Each start
 * builds a presenter for this view and the stored credentials and initialises it on a background
 * thread. Because init runs on a background thread, list, update-time and error updates are posted
 * to the activity's UI thread and passed to whichever pages exist. Selecting a request opens
 * RequestActivity with the request and credentials as extras.
 */
package ru.obterel.technicianmobile.requests

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlin.concurrent.thread

import org.kodein.di.KodeinAware
import org.kodein.di.android.x.closestKodein
import org.kodein.di.generic.factory2

import ru.obterel.technicianmobile.NonSwipeableViewPager
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Request
import ru.obterel.technicianmobile.request.RequestActivity

class RequestsFragment : Fragment(), RequestsContract.View, KodeinAware {
    /**
     * The Kodein container comes from the enclosing context, and the presenter factory in onStart
     * is resolved through it.
     */
    override val kodein by closestKodein()

    private lateinit var presenter: RequestsContract.Presenter

    private lateinit var pagerAdapter: ContentPagerAdapter
    private lateinit var changeViewButton: FloatingActionButton
    /**
     * Set only in the adapter's instantiateItem, so both stay null until the pager creates that
     * page; every use goes through a safe call.
     */
    private var listView: RequestsListView? = null
    private var mapView: RequestsMapView? = null

    /**
     * Must be called before onStart: both the presenter and onItemSelected read this lateinit
     * field, which throws if it is unset.
     */
    fun setCredentials(value: Credentials) {
        credentials = value
    }
    private lateinit var credentials: Credentials

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_requests, container, false)

        changeViewButton = view.findViewById(R.id.changeViewButton)
        changeViewButton.setOnClickListener {
            onChangeViewButtonClick(it)
        }

        // The child manager is used because the pages are nested inside this fragment rather than
        // the activity.
        pagerAdapter = ContentPagerAdapter(childFragmentManager)
        val pager = view.findViewById<NonSwipeableViewPager>(R.id.requestsPager)
        pager.adapter = pagerAdapter

        return view
    }

    override fun onStart() {
        super.onStart()
        // Restores the icon to match the current page: on the list page (0) it offers the map,
        // otherwise the list. The view!! relies on onCreateView having run.
        if (view!!.findViewById<NonSwipeableViewPager>(R.id.requestsPager).currentItem == 0)
            changeViewButton.setImageResource(R.drawable.go_to_map)
        else
            changeViewButton.setImageResource(R.drawable.go_to_list)
        // A new presenter is built on every start, and onStop destroys it.
        val factory: (RequestsContract.View, Credentials) -> RequestsContract.Presenter by factory2<RequestsContract.View, Credentials, RequestsContract.Presenter>()
        presenter = factory(this, credentials)
        // The presenter is initialised off the main thread
        thread {
            presenter.init()
        }
    }

    override fun onStop() {
        super.onStop()
        // Paired with the presenter created in onStart, so each start and stop cycle gets its own
        // presenter.
        presenter.onDestroy()
    }

    private fun onChangeViewButtonClick(view: View)
    {
        val pager = this.view!!.findViewById<NonSwipeableViewPager>(R.id.requestsPager)
        // Toggles the page, for example from list 0 to map 1, and sets the icon to offer the page
        // just left.
        if (pager.currentItem == 0)
        {
            pager.currentItem = 1
            changeViewButton.setImageResource(R.drawable.go_to_list)
        }
        else
        {
            pager.currentItem = 0
            changeViewButton.setImageResource(R.drawable.go_to_map)
        }
    }

    override fun onSortButtonClick(view: View) {
        val currentSorting = presenter.currentSorting
        val sortingDialogFragment = SortingDialogFragment(currentSorting)
        // The dialog starts from the presenter's current sorting, and its submit result goes
        // straight to the presenter.
        sortingDialogFragment.onSubmit(presenter::onSortingChanged)
        // activity!! throws if the fragment is detached when the sort button is clicked.
        sortingDialogFragment.show(activity!!.supportFragmentManager, "SortingDialogFragment")
    }

    override fun onRefresh() {
        presenter.startRefreshing()
    }

    /**
     * Has no backing field. Setting it while no list page exists does nothing, and reading it then
     * gives false.
     */
    override var isRefreshing: Boolean
        set(value) {
            listView?.setRefreshing(value)
        }
        get() = listView?.isRefreshing() ?: false

    override fun updateRequestsList(requestsList: List<Request>) {
        // When the fragment has no activity, runOnUiThread is never reached and the update is
        // dropped.
        activity?.runOnUiThread {
            listView?.updateRequestsList(requestsList)
            mapView?.updateRequestsList(requestsList)
        }

    }

    override fun setUpdateTime(time: Long) {
        activity?.runOnUiThread {
            // Only the list page shows the update time; the map page is not told.
            listView?.setUpdateTime(time)
        }
    }

    override fun onItemSelected(item: Request) {
        val intent = Intent(activity!!, RequestActivity::class.java)
        val bundle = Bundle()
        // The request and credentials travel as serializable extras under these keys.
        bundle.putSerializable("request", item)
        bundle.putSerializable("credentials", credentials)
        intent.putExtras(bundle)
        activity!!.startActivity(intent)
    }

    override fun showErrorMessage(message: String) {
        activity?.runOnUiThread{
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds the two pages and gives each this fragment as its parent. Position 0 yields the list,
     * and any other position yields the map.
     */
    private inner class ContentPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(i: Int): Fragment {
            if (i == 0) {
                val requestsListView = RequestsListView()
                requestsListView.setParentView(this@RequestsFragment)
                return requestsListView
            }
            val requestsMapView = RequestsMapView()
            requestsMapView.setParentView(this@RequestsFragment)
            return requestsMapView
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The superclass may return a fragment restored from saved state without calling
            // getItem, so the page references are captured here and not in getItem.
            val frag = super.instantiateItem(container, position)
            when (position) {
                0 -> listView = frag as RequestsListView
                1 -> mapView = frag as RequestsMapView
            }
            return frag
        }

        override fun getCount(): Int {
            // Fixed at two, which matches the list and map branches in getItem.
            return 2
        }
    }
}
