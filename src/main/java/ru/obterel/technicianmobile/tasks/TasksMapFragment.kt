/*
 * Shows tasks as markers on an osmdroid map and reports marker taps to the outer tasks view.
 * onCreateView builds the map with two fixed overlays, rotation gestures and a scale bar, at the
 * front of the overlay list. Each updateTasksList call strips every overlay after those two and
 * adds a pin plus a label marker for each task that has coordinates. Taps on either marker go
 * through one shared one-second throttle before reaching the view given to setParentView. onResume
 * and onPause switch the attached flag that gates updates, and resume also recentres the map on
 * the device's best last known fix.
 */
package ru.obterel.technicianmobile.tasks

import android.Manifest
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
import ru.obterel.technicianmobile.models.Task

/**
 * В фрагменте осуществляется код отображения задач на карте
 */
class TasksMapFragment : Fragment() {
    private lateinit var mapView: MapView
    /**
     * Stays null until setParentView is called, and marker taps are silently dropped until then.
     */
    private var outerView: TasksContract.View? = null

    fun setParentView(view: TasksContract.View) {
        this.outerView = view
    }

    /**
     * Holds a copy of the latest list passed to updateTasksList and is replaced wholesale on each
     * accepted call.
     */
    private val tasksList = ArrayList<Task>()

    private var firstUpdate = true
    /**
     * True only between onResume and onPause; updates arriving outside that window are dropped
     * rather than queued, so old markers stay until the next update.
     */
    private var attached = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_tasks_map, container, false)
        mapView = fragmentView.findViewById(R.id.mapView)

        //заполняем mapView настройками
        Configuration.getInstance().userAgentValue = "ru.obterel.technicianmobile"
        mapView.setTileSource(TileSourceFactory.MAPNIK)
        mapView.setHasTransientState(true)
        mapView.controller.setZoom(16.0)
        mapView.setTilesScaledToDpi(true)
        mapView.isFlingEnabled = true
        // The order matters: the rotation overlay ends up at index 0 and the scale bar at index 1,
        // and updateTasksList keeps exactly these first two overlays.
        mapView.overlays.add(initRotationGestureOverlay())
        mapView.overlays.add(initScaleBarOverlay())
        return fragmentView
    }

    override fun onResume() {
        super.onResume()
        attached = true
        mapView.onResume()

        centerToLastKnownLocation()
    }

    override fun onPause() {
        super.onPause()
        attached = false
        mapView.onPause()
    }

    private fun initRotationGestureOverlay(): RotationGestureOverlay {
        val overlay = RotationGestureOverlay(mapView)
        overlay.setEnabled(true)
        // Multi-touch controls are turned on alongside the rotation overlay so two-finger gestures
        // reach the map.
        mapView.setMultiTouchControls(true)
        return overlay
    }

    private fun initScaleBarOverlay(): ScaleBarOverlay {
        val overlay = ScaleBarOverlay(mapView)
        overlay.setCentred(true)

        //Размещение масштаба
        overlay.setScaleBarOffset(resources.displayMetrics.widthPixels / 2, 10)
        return overlay
    }

    /**
     * Quietly does nothing without an attached activity or fine-location permission; otherwise it
     * asks every enabled provider for its cached fix and keeps the one with the smallest accuracy
     * radius, so GPS at 5 m beats network at 30 m, and with no fix at all the map centre is left
     * unchanged.
     */
    private fun centerToLastKnownLocation() {
        val activity = activity ?: return
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) return
        var bestLocation: Location? = null
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = locationManager.getProviders(true)
        for (provider in providers) {
            val curLocation = locationManager.getLastKnownLocation(provider) ?: continue
            // The comparison is strict, so on equal accuracy the provider listed first is kept.
            if (bestLocation == null || curLocation.accuracy < bestLocation.accuracy) {
                bestLocation = curLocation
            }
        }
        if (bestLocation != null)
            mapView.controller.setCenter(GeoPoint(bestLocation.latitude, bestLocation.longitude))
    }

    /**
     * Заполнение списка маркеров
     */
    fun updateTasksList(tasks: List<Task>) {
        if (!attached) return
        tasksList.clear()
        tasksList.addAll(tasks)
        // Repeated removal at index 2 drops every marker from the previous call while keeping the
        // rotation and scale bar overlays at indices 0 and 1.
        while (mapView.overlays.size > 2)
            mapView.overlays.removeAt(2)
        tasksList.forEach {
            val lat = it.latitude
            val lon = it.longitude
            if (lat != null && lon != null) {
                val startPoint = GeoPoint(lat, lon)
                val startMarker = Marker(mapView)
                startMarker.position = startPoint
                startMarker.icon = ContextCompat.getDrawable(activity!!, R.drawable.marker)
                // The pin is anchored at its bottom so its tip sits on the task position, and the
                // label is anchored at its top so it hangs just below the pin.
                startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                // Pin and label share the same one-second throttle, so tapping both, or tapping
                // twice, within a second selects the task only once.
                startMarker.setOnMarkerClickListener { _, _ ->
                    selectItemOrSkip(1000, it)
                    false

                }
                val textMarker = Marker(mapView)
                textMarker.position = startPoint
                textMarker.textLabelBackgroundColor = Color.WHITE
                textMarker.textLabelForegroundColor = ContextCompat.getColor(activity!!, R.color.colorAccent)
                textMarker.textLabelFontSize = 40
                // For a task with an empty object name no text icon is set on the label marker.
                if (it.objectName.isNotEmpty()) textMarker.setTextIcon(it.objectName)
                textMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_TOP)

                textMarker.setOnMarkerClickListener { _, _ ->
                    selectItemOrSkip(1000, it)
                    false

                }

                mapView.overlays.add(startMarker)
                mapView.overlays.add(textMarker)
            }
        }
        mapView.invalidate()
    }

    private var lastHandleTime: Long = 0
    /**
     * Forwards the task only if interval milliseconds have passed since the last accepted tap
     * across all markers. With the last tap at 5000 ms, a tap at 5600 is skipped and one at 6000
     * is accepted. Because lastHandleTime starts at 0, the first tap always passes.
     */
    private fun selectItemOrSkip(interval: Long, item: Task) {
        if (System.currentTimeMillis() - lastHandleTime >= interval) {
            lastHandleTime = System.currentTimeMillis()
            outerView?.onItemSelected(item)
        }
    }
}
