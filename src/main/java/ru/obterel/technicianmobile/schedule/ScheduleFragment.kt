/*
 * Hosts a two-page schedule screen, a list and a map, switched by a floating button on a pager,
 * and acts as the view for a presenter obtained from Kodein. The presenter is built from this
 * fragment and the credentials on every start, initialised on a background thread, and torn down
 * on stop, together with any registered location listener. Calls that may arrive off the main
 * thread, such as schedule, update-time and error updates, are posted to the UI thread. They are
 * forwarded only to the page fragments the pager has already instantiated. Location helpers pick
 * the most precise cached fix and register GPS and network updates on the main looper.
 */
package ru.obterel.technicianmobile.schedule

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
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
import ru.obterel.technicianmobile.common.ConfigureServiceDialogFragment
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.ScheduleEntry

class ScheduleFragment : Fragment(), ScheduleContract.View, KodeinAware {
    override val kodein by closestKodein()

    private lateinit var presenter: ScheduleContract.Presenter
    private lateinit var changeViewButton: FloatingActionButton
    private lateinit var pagerAdapter: ContentPagerAdapter

    /**
     * Page references stay null until the pager instantiates each page, and every use goes through
     * a safe call, so updates sent earlier are silently dropped.
     */
    private var mapView: ScheduleMapFragment? = null
    private var listView: ScheduleListFragment? = null
    private lateinit var credentials: Credentials
    /**
     * Set only when updates were registered with both permissions granted, and holds the call that
     * detaches that listener.
     */
    private var removeLocationListener: (() -> Unit)? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_schedule, container, false)
        changeViewButton = rootView.findViewById(R.id.changeViewButton)
        changeViewButton.setOnClickListener { onChangeViewButtonClick(it) }

        pagerAdapter = ContentPagerAdapter(childFragmentManager)
        val schedulePager = (rootView.findViewById<NonSwipeableViewPager>(R.id.schedulePager))
        schedulePager.adapter = pagerAdapter
        return rootView
    }

    /**
     * Update the button icon for the current page and create the presenter, initialised in the
     * background
     */
    override fun onStart() {
        super.onStart()

        val viewPager = requireView().findViewById<NonSwipeableViewPager>(R.id.schedulePager)

        // Page 0 is the list, so it shows the go-to-map icon and the map page shows go-to-list,
        // the same mapping the button click uses.
        val drawable = if (viewPager.currentItem == 0) {
            R.drawable.go_to_map
        } else {
            R.drawable.go_to_list
        }

        changeViewButton.setImageResource(drawable)

        // The presenter is rebuilt on every start and initialised on a background thread, so
        // setCredentials must run before the first start or reading the lateinit credentials throws.
        val factory: (ScheduleContract.View, Credentials) -> ScheduleContract.Presenter by kodein.factory2()
        presenter = factory(this, credentials)
        thread {
            presenter.init()
        }
    }

    override fun onStop() {
        super.onStop()
        // The removal closure is run but the field is not cleared here, unlike in
        // stopLocationUpdates.
        removeLocationListener?.invoke()
        // The presenter is released on each stop because onStart always builds a new one.
        presenter.onDestroy()
    }

    override fun getLastKnownLocation(): Location? {
        // Stays null when the fragment has no activity, fine location is not granted, or no
        // enabled provider has a cached fix.
        var location: Location? = null

        activity?.let {
            val fineLocationAccess = ContextCompat.checkSelfPermission(
                    it,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            if (!fineLocationAccess) {
                return@let
            }

            val locationManager = it.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Passing true lists only providers that are currently enabled.
            val providers = locationManager.getProviders(true)
            for (provider in providers) {
                val loc = locationManager.getLastKnownLocation(provider) ?: continue

                // A smaller accuracy value is a tighter radius in metres, so the most precise fix
                // wins; for example a 5 m GPS fix replaces a 30 m network fix.
                if (location == null || loc.accuracy < location!!.accuracy) {
                    location = loc
                }
            }
        }

        return location
    }

    override fun requestLocationUpdate(locationListener: LocationListener) {
        val activity = activity ?: return
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val fineLocationPermission = ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val coarseLocationPermission = ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Both fine and coarse permissions are required; otherwise nothing is registered and any
        // earlier removal closure is kept.
        if (fineLocationPermission && coarseLocationPermission) {
            // Zero minimum time and distance ask for every update, and the main looper makes the
            // listener run on the UI thread.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0,
                    0f,
                    locationListener,
                    Looper.getMainLooper()
            )
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    0,
                    0f,
                    locationListener,
                    Looper.getMainLooper()
            )

            // The same listener is registered with both providers, so a single removeUpdates call
            // detaches it from both.
            removeLocationListener = { locationManager.removeUpdates(locationListener) }
        }
    }

    override fun stopLocationUpdates() {
        removeLocationListener?.invoke()
        removeLocationListener = null
    }

    private fun onChangeViewButtonClick(view: View) {
        val viewPager = requireView().findViewById<NonSwipeableViewPager>(R.id.schedulePager)
        val newItem: Int
        val drawable: Int

        val currentItem = viewPager.currentItem

        // Toggles between the two pages; from the list (0) it moves to the map (1) and the icon
        // becomes go_to_list.
        if (currentItem == 0) {
            newItem = 1
            drawable = R.drawable.go_to_list
        } else {
            newItem = 0
            drawable = R.drawable.go_to_map
        }

        viewPager.currentItem = newItem
        changeViewButton.setImageResource(drawable)
    }

    override fun onSortButtonClick(view: View) {
        // The dialog starts with the presenter's current sorting, and the submitted choice goes
        // straight to presenter.onSortingChanged.
        SortingDialogFragment(presenter.currentSorting).run {
            onSubmit(presenter::onSortingChanged)
            show(this@ScheduleFragment.activity!!.supportFragmentManager, "SortingDialogFragment")
        }
    }

    override fun onRefresh() {
        presenter.startRefreshing()
    }

    /**
     * Reads false and ignores writes while the list page has not been instantiated.
     */
    override var isRefreshing: Boolean
        get() = listView?.isRefreshing() ?: false
        set(value) {
            listView?.setRefreshing(value)
        }

    /**
     * The submit listener is handed directly to the dialog, so the presenter receives the two
     * integers it reports.
     */
    override fun showDialog(defaultTime: Int, onSubmitListener: (Int, Int) -> Unit) {
        ConfigureServiceDialogFragment(defaultTime).run {
            onSubmit(onSubmitListener)
            show(this@ScheduleFragment.activity!!.supportFragmentManager, "ServiceConfigurationDialog")
        }
    }

    override fun updateSchedule(schedule: List<ScheduleEntry>) {
        // Posted to the UI thread because the presenter may call from its background thread; when
        // the fragment is detached, activity is null and the update is skipped.
        activity?.runOnUiThread {
            listView?.updateSchedule(schedule)
            mapView?.updateSchedule(schedule)
        }
    }

    /**
     * Only the list page shows the update time; the map page is not told.
     */
    override fun setUpdateTime(time: Long) {
        activity?.runOnUiThread {
            listView?.setUpdateTime(time)
        }
    }

    override fun onItemSelected(entry: ScheduleEntry) {
        presenter.onItemSelected(entry)
    }

    override fun showErrorMessage(message: String) {
        activity?.runOnUiThread {
            Toast
                    .makeText(context, message, Toast.LENGTH_LONG)
                    .show()
        }
    }

    /**
     * getItem runs only when the pager has no saved fragment for a page, so the page references
     * are captured, and the list page given its parent, in instantiateItem, which also sees
     * restored fragments.
     */
    private inner class ContentPagerAdapter(fm: FragmentManager) :
            FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            // Fixed at two pages, with 0 as the list and 1 as the map.
            return 2
        }

        override fun getItem(position: Int): Fragment {
            return if (position == 0) {
                ScheduleListFragment().also {
                    // The parent is set here for a freshly created list page and set again in
                    // instantiateItem, which also covers restored pages.
                    it.setParentView(this@ScheduleFragment)
                }
            } else {
                ScheduleMapFragment()
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Super returns an existing or restored fragment, or calls getItem when none exists,
            // so the cast below matches the page order in getItem.
            val item = super.instantiateItem(container, position)
            when (position) {
                0 -> this@ScheduleFragment.listView = (item as ScheduleListFragment).also {
                    it.setParentView(this@ScheduleFragment)
                }
                1 -> this@ScheduleFragment.mapView = (item as ScheduleMapFragment)
            }
            return item
        }
    }

    /**
     * Must be called before the first onStart, because onStart passes the credentials to the
     * presenter factory.
     */
    fun setCredentials(credentials: Credentials) {
        this.credentials = credentials
    }
}
