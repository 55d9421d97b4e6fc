/*
 * Shows requests as markers on an osmdroid map inside a fragment. onCreateView builds the map with
 * a rotation-gesture overlay and a scale-bar overlay. onResume and onPause pass the lifecycle on
 * to the map and switch the attached flag. updateRequestsList replaces all marker overlays with a
 * pin and a text label for each request that has coordinates. A marker tap reaches the view given
 * to setParentView through a one-second debounce.
 */
package ru.obterel.technicianmobile.requests

import android.Manifest.permission
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.ScaleBarOverlay
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay

import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.Request

class RequestsMapView : Fragment() {

    /**
     * Assigned in onCreateView; because it is lateinit, any access before then throws.
     */
    private lateinit var mapView: MapView

    /**
     * Receives onItemSelected when a marker is tapped; while it is null, taps are dropped.
     */
    private var outerView: RequestsContract.View? = null

    /**
     * Holds a copy of the last list accepted by updateRequestsList.
     */
    private val requestsList = ArrayList<Request>()

    /**
     * True between onResume and onPause. While it is false, updateRequestsList ignores new lists,
     * so the map keeps its old markers until an update arrives while the fragment is resumed.
     */
    private var attached = false

    /**
     * Epoch milliseconds of the last tap passed on; the start value of 0 lets the first tap
     * through.
     */
    private var lastHandleTime: Long = 0


    fun setParentView(view: RequestsContract.View) {
        this.outerView = view
    }


    override fun onCreateView(inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {

        val rootView = inflater.inflate(R.layout.fragment_requests_map, container, false)

        mapView = rootView.findViewById<MapView>(R.id.mapView)

        mapView.apply {

            // osmdroid sends this user agent with its tile requests, so it is set before any tiles
            // load.
            Configuration.getInstance().userAgentValue = "ru.obterel.technicianmobile"
            setTileSource(TileSourceFactory.MAPNIK)
            setHasTransientState(true)
            controller.setZoom(16.0)

            setTilesScaledToDpi(true)
            setFlingEnabled(true)

            // These two overlays take indices 0 and 1, and updateRequestsList relies on that when
            // it removes markers from index 2 onward.
            overlays.add(initRotationGestureOverlay())
            overlays.add(initScaleBarOverlay())
        }

        return rootView
    }


    override fun onResume() {
        super.onResume()
        attached = true
        mapView.onResume()
        // Runs on every resume, so any panning the user did is reset to the device position.
        centerToLastKnownLocation()
    }


    override fun onPause() {
        super.onPause()
        attached = false
        mapView.onPause()
    }


    private fun initRotationGestureOverlay(): RotationGestureOverlay {
        return RotationGestureOverlay(mapView).apply {
            isEnabled = true
            mapView.setMultiTouchControls(true)
        }
    }


    private fun initScaleBarOverlay(): ScaleBarOverlay {
        return ScaleBarOverlay(mapView).apply {
            setCentred(true)
            setScaleBarOffset(resources.displayMetrics.widthPixels / 2, 10)
        }
    }


    /**
     * Among enabled providers, picks the last known fix with the smallest accuracy radius. For
     * example, a gps fix at 8 m beats a network fix at 40 m. Nothing happens without fine-location
     * permission or when no provider has a fix.
     */
    private fun centerToLastKnownLocation() {

        activity?.let {

            if (ContextCompat.checkSelfPermission(it, permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
            {
                val locationManager = it.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                var bestLocation: Location? = null
                for (provider in locationManager.getProviders(true)) {
                    val location = locationManager.getLastKnownLocation(provider) ?: continue
                    if (bestLocation == null || location.accuracy < bestLocation.accuracy) {
                        bestLocation = location
                    }
                }

                if (bestLocation != null) {
                    mapView.controller.setCenter(GeoPoint (bestLocation.latitude,
                                    bestLocation.longitude))
                }
            }
        }
    }


    fun updateRequestsList(requests: List<Request>) {
        if (!attached) return

        requestsList.clear()
        requestsList.addAll(requests)

        // The first two overlays are the rotation and scale bar ones; the rest are markers
        while (mapView.overlays.size > 2) {
            mapView.overlays.removeAt(2)
        }

        // A request gets markers only when both coordinates are present. Its pin is anchored at
        // the bottom, so it sits above the point, and its label is anchored at the top, so it
        // hangs below the same point.
        for (request in requestsList) {

            val latitude = request.latitude
            val longitude = request.longitude
            if (latitude != null && longitude != null) {

                val point = GeoPoint(latitude, longitude)

                mapView.overlays.add(Marker(mapView).apply {
                    position = point
                    icon = ContextCompat.getDrawable(activity!!, R.drawable.marker)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    setOnMarkerClickListener { _, _ ->
                        selectItemOrSkip(1000, request)
                        // Returning false reports the tap to osmdroid as not handled.
                        false
                    }
                })

                mapView.overlays.add(Marker(mapView).apply {
                    position = point
                    setTextLabelBackgroundColor(Color.WHITE)
                    setTextLabelForegroundColor(ContextCompat.getColor(activity!!, R.color.colorAccent))
                    setTextLabelFontSize(40)

                    if (request.objectName.isNotEmpty()) {
                        setTextIcon(request.objectName)
                    }

                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_TOP)

                    // Both markers of a request call the same debounced handler, so a tap that
                    // lands on both within a second is passed on only once.
                    setOnMarkerClickListener { _, _ ->
                        selectItemOrSkip(1000, request)
                        false
                    }
                })
            }
        }
        // Redraws the map so the replaced markers appear.
        mapView.invalidate()
    }


    /**
     * Drops calls that come less than interval ms after the last one passed on. With 1000, taps at
     * t=5000, 5600 and 6100 are passed, dropped and passed. lastHandleTime changes only when a
     * call is passed on.
     */
    private fun selectItemOrSkip(interval: Long, item: Request) {
        if (System.currentTimeMillis() - lastHandleTime < interval) return
        lastHandleTime = System.currentTimeMillis()
        outerView?.onItemSelected(item)
    }

}
