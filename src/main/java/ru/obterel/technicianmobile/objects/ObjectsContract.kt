/*
 * Defines the contract for the facility list screen: the presenter pushes a list, an update time
 * and the refreshing flag into the view, which can also report errors.
 */
package ru.obterel.technicianmobile.objects

import ru.obterel.technicianmobile.common.Destroyable
import ru.obterel.technicianmobile.common.ErrorReporting
import ru.obterel.technicianmobile.models.Facility

interface ObjectsContract {
    interface View : ErrorReporting {
        var isRefreshing: Boolean
        fun updateObjectsList(objectsList: List<Facility>)
        fun setUpdateTime(time: Long)
    }
    interface Presenter : Destroyable {
        fun init()
        fun startRefreshing()
    }
}
