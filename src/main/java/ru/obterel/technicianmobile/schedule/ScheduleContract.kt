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
         * Null while there is no permission or no provider has a fix.
         */
        fun getLastKnownLocation(): Location?

        /**
         * defaultTime is in minutes; the callback gets the chosen time in seconds and the mode.
         */
        fun showDialog(defaultTime: Int, onSubmitListener: (time: Int, type: Int) -> Unit)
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
