/*
 * Contract for the task list screen. The view shows the refresh state, the update time and the
 * tasks, and it handles refresh, sort clicks and item selection. The presenter holds the current
 * Sorting and refreshes or re-sorts on request.
 */
package ru.obterel.technicianmobile.tasks

import ru.obterel.technicianmobile.common.Destroyable
import ru.obterel.technicianmobile.common.ErrorReporting
import ru.obterel.technicianmobile.models.Task

interface TasksContract {

    interface View: ErrorReporting {
        fun isRefreshing(): Boolean
        fun setRefreshing(value: Boolean)

        fun setUpdateTime(time: Long)
        fun updateTasksList(tasksList: List<Task>)

        fun onRefresh()
        fun onSortButtonClick(view: android.view.View)
        fun onItemSelected(item: Task)
    }

    interface Presenter: Destroyable {
        val currentSorting: Sorting
        fun init()
        fun startRefreshing()
        fun onSortingChanged(sorting: Sorting)
    }
}
