/*
 * Shows schedule entries as markers on an osmdroid map. onCreateView builds the map with a
 * rotation overlay and a scale bar overlay, which must stay the first two overlays. updateSchedule
 * removes everything after them before it adds an icon marker and a label marker for each entry
 * that has coordinates. The attached flag is set in onResume and cleared in onPause, and while it
 * is false updateSchedule does nothing, so a schedule passed at that time is dropped, not stored.
 * On each resume, if fine location permission is granted, the map recenters on the most accurate
 * last known device location.
 */
package ru.obterel.technicianmobile.schedule

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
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
import ru.obterel.technicianmobile.models.ScheduleEntry

class ScheduleMapFragment : Fragment() {
    private lateinit var mapView: MapView
    /**
     * Copy of the last schedule accepted by updateSchedule, replaced in full on each call.
     */
    private val scheduleEntries = ArrayList<ScheduleEntry>()
    private var attached = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_schedule_map, container, false)

        mapView = view.findViewById(R.id.mapView)
        // The user agent is set before any tile is requested, so tile downloads identify this app.
        Configuration.getInstance().userAgentValue = "ru.obterel.technicianmobile"
        mapView.setTileSource(TileSourceFactory.MAPNIK)
        mapView.setHasTransientState(true)
        mapView.controller.setZoom(16.0)
        mapView.setTilesScaledToDpi(true)
        mapView.setFlingEnabled(true)
        // These two overlays are added first and in this order, so they take indexes 0 and 1,
        // which updateSchedule keeps.
        mapView.overlays.add(initRotationGestureOverlay())
        mapView.overlays.add(initScaleBarOverlay())

        return view
    }

    override fun onResume() {
        super.onResume()
        attached = true
        mapView.onResume()
        // Centering runs on every resume, so coming back to the fragment moves the view back to
        // the device's position.
        centerToLastKnownLocation()
    }

    override fun onPause() {
        super.onPause()
        attached = false
        mapView.onPause()
    }

    private fun initRotationGestureOverlay(): RotationGestureOverlay {
        val rotationGestureOverlay = RotationGestureOverlay(mapView)
        rotationGestureOverlay.isEnabled = true
        // Multi-touch controls are turned on here because rotation gestures need two fingers.
        mapView.setMultiTouchControls(true)

        return rotationGestureOverlay
    }

    private fun initScaleBarOverlay(): ScaleBarOverlay {
        val scaleBarOverlay = ScaleBarOverlay(mapView)
        scaleBarOverlay.setCentred(true)
        // The offset is half the screen width across and 10 px down, so on a 1080 px wide display
        // it is 540 px across.
        scaleBarOverlay.setScaleBarOffset(resources.displayMetrics.widthPixels / 2, 10)

        return scaleBarOverlay
    }

    private fun centerToLastKnownLocation() {
        val activity = activity
        if (activity != null) {
            // Without fine location permission the map keeps its current center, and no permission
            // request is made here.
            if (ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
                val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Only enabled providers are queried, and any of them with no cached fix is
                // skipped.
                val locationProviders = locationManager.getProviders(true)
                var location: Location? = null
                // Pick the most accurate of the last known locations
                for (provider in locationProviders) {
                    val lastLocation = locationManager.getLastKnownLocation(provider) ?: continue
                    // Accuracy is a radius in metres, so the smaller value wins: a 5 m GPS fix
                    // beats a 30 m network fix.
                    if (location == null || lastLocation.accuracy < location.accuracy) {
                        location = lastLocation
                    }
                }
                if (location != null) {
                    mapView.controller.setCenter(GeoPoint(location.latitude,
                        location.longitude))
                }
            }
        }
    }

    fun updateSchedule(schedule: List<ScheduleEntry>) {
        // While paused the schedule is ignored, not queued, and the map keeps its previous markers
        // until a call comes in after resume.
        if (!attached) return

        scheduleEntries.clear()
        scheduleEntries.addAll(schedule)
        // The first two overlays are the rotation gesture and scale bar overlays
        while (mapView.overlays.size > 2) {
            mapView.overlays.removeAt(2)
        }
        for (scheduleEntry in scheduleEntries) {
            val latitude = scheduleEntry.latitude
            val longitude = scheduleEntry.longitude
            // An entry missing either coordinate gets no marker, so three entries with one missing
            // longitude give 2 + 4 = 6 overlays.
            if (latitude != null && longitude != null) {
                val geoPoint = GeoPoint(latitude, longitude)
                val markerIcon = Marker(mapView)
                markerIcon.position = geoPoint
                markerIcon.icon = ContextCompat.getDrawable(activity!!, R.drawable.marker)
                // The icon's bottom edge sits on the point and the label hangs below it from the
                // top, so the two don't overlap.
                markerIcon.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                // A custom listener replaces the marker's default tap handling, and returning
                // false leaves the tap unconsumed.
                markerIcon.setOnMarkerClickListener { _, _ ->
                    false
                }
                val markerText = Marker(mapView)
                markerText.position = geoPoint
                // Opaque white background in ARGB.
                markerText.setTextLabelBackgroundColor(0xFFFFFFFF.toInt())
                markerText.setTextLabelForegroundColor(
                    ContextCompat.getColor(activity!!, R.color.colorAccent)
                )
                markerText.setTextLabelFontSize(40)
                if (scheduleEntry.objectName.isNotEmpty()) {
                    markerText.setTextIcon(scheduleEntry.objectName)
                }
                markerText.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_TOP)
                markerText.setOnMarkerClickListener { _, _ ->
                    false
                }

                mapView.overlays.add(markerIcon)
                mapView.overlays.add(markerText)
            }
        }
        // Forces a redraw so that removed and added markers show at once.
        mapView.invalidate()
    }
}
