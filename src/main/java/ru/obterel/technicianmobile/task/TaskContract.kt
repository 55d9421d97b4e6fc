/*
 * Contract between the task screen and its presenter. The view exposes a setter for each task
 * field, on/off switches for four buttons, navigation and location requests. The presenter gets
 * button clicks and dialog results, and it also receives connection, task-event and location
 * callbacks because it extends ConnectionWatcher, TaskEventsListener and LocationListener. It is
 * Destroyable, so its owner can release it.
 */
package ru.obterel.technicianmobile.task

import android.location.Location
import android.location.LocationListener
import ru.obterel.rubegprotocol.watchers.ConnectionWatcher
import ru.obterel.technicianmobile.common.Destroyable
import ru.obterel.technicianmobile.common.ErrorReporting
import ru.obterel.technicianmobile.models.Responsible
import ru.obterel.technicianmobile.network.tasks.TaskEventsListener

interface TaskContract {

    interface View: ErrorReporting {
        /**
         * Null while there is no permission or no provider has a fix.
         */
        fun getLastKnownLocation(): Location?
        fun getLocalCacheDir(): String

        fun setConnectionStatus(status: String)
        fun setTitle(title: String)
        fun setType(type: String)
        fun setServiceType(type: String)
        fun setAddress(address: String)
        fun setObjectName(objectName: String)
        fun setObjectId(objectId: String)
        fun setAppointedTime(time: String)
        fun setTimeLimit(limit: String)
        fun setInstructions(text: String)
        fun setResult(text: String)
        fun loadFiles(files: List<String>)

        fun openImagesScreen(images: List<Pair<String, String>>)
        fun openResponsibleList(responsibleList: List<Responsible>)

        fun showServiceConfigDialog()
        fun setConfirmButtonEnabled(enabled: Boolean)
        fun setRejectButtonEnabled(enabled: Boolean)
        fun setServiceButtonEnabled(enabled: Boolean)
        fun setSendResultButtonEnabled(enabled: Boolean)

        /**
         * This takes any LocationListener, and every Presenter is one, so a presenter can pass
         * itself and get fixes through onLocationChanged until stopLocationUpdates.
         */
        fun requestLocationUpdate(locationListener: LocationListener)
        fun stopLocationUpdates()
        fun openMainScreen()
        fun close()
    }

    interface Presenter: ConnectionWatcher, TaskEventsListener, Destroyable,
        LocationListener {
        fun onConfirmButtonClick()
        fun onShowMapsButtonClick()
        fun onShowResponsibleListButtonClick()
        fun onShowPhotoButtonClick()
        /**
         * Both values arrive as plain Ints.
         */
        fun onServiceConfigProvided(time: Int, type: Int)
        fun onServiceButtonClick()
        fun onResultProvided(result: String)
        fun onTaskRejected(reason: String)
        fun init()
    }
}
