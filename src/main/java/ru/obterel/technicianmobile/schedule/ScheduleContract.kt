package ru.obterel.technicianmobile.schedule

import android.location.Location
import android.location.LocationListener

import ru.obterel.technicianmobile.common.Destroyable
import ru.obterel.technicianmobile.common.ErrorReporting
import ru.obterel.technicianmobile.models.ScheduleEntry

interface ScheduleContract {
    interface View : ErrorReporting {
        var isRefreshing: Boolean
        /**
         * Declared non-null, so implementations must always return a Location, even before any
         * update has arrived.
         */
        val lastKnownLocation: Location

        /**
         * The chosen time reaches the callback split into separate hours and minutes.
         */
        fun showDialog(defaultTime: Int, onSubmitListener: (hours: Int, minutes: Int) -> Unit)
        fun requestLocationUpdate(locationListener: LocationListener)
        fun stopLocationUpdates()
        fun updateSchedule(schedule: List<ScheduleEntry>)
        fun onItemSelected(scheduleEntry: ScheduleEntry)
        fun setUpdateTime(time: Long)
        fun onRefresh()
        fun onSortButtonClick(view: android.view.View)
    }

    /**
     * Being an Android LocationListener itself, the presenter can be handed straight to
     * View.requestLocationUpdate.
     */
    interface Presenter : LocationListener, Destroyable {
        fun init()

        fun onSortingChanged(sorting: Sorting)

        fun startRefreshing()
        fun onItemSelected(schedule: ScheduleEntry)

        val currentSorting: Sorting
    }
}
