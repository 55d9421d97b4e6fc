/*
 * Defines the view and presenter sides of the requests screen. The view shows request lists,
 * update times and refresh state, and reports errors. The presenter is initialised, refreshed,
 * re-sorted and destroyed.
 */
package ru.obterel.technicianmobile.requests

import ru.obterel.technicianmobile.common.Destroyable
import ru.obterel.technicianmobile.common.ErrorReporting
import ru.obterel.technicianmobile.models.Request

interface RequestsContract {
    interface View : ErrorReporting {
        var isRefreshing: Boolean

        fun onSortButtonClick(view: android.view.View)
        fun onRefresh()
        fun updateRequestsList(requestsList: List<Request>)
        fun setUpdateTime(time: Long)
        fun onItemSelected(item: Request)
    }

    interface Presenter : Destroyable {
        val currentSorting: Sorting

        fun init()
        fun startRefreshing()
        fun onSortingChanged(sorting: Sorting)
    }
}
