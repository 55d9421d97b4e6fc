/*
 * Defines the contract for the request details screen. The view shows the request's texts, buttons
 * and connection status, opens other screens and supplies location and a cache directory. The
 * presenter handles clicks and dialog input.
 */
package ru.obterel.technicianmobile.request

import android.location.Location
import android.location.LocationListener

import kotlin.Pair

import ru.obterel.rubegprotocol.watchers.ConnectionWatcher
import ru.obterel.technicianmobile.common.Destroyable
import ru.obterel.technicianmobile.common.ErrorReporting
import ru.obterel.technicianmobile.models.Responsible
import ru.obterel.technicianmobile.network.requests.RequestEventsListener

interface RequestContract {

    interface View : ErrorReporting {

        /**
         * Nullable: callers must handle the case where no location is known yet.
         */
        fun getLastKnownLocation(): Location?
        fun getLocalCacheDir(): String

        fun setTitle(title : String)
        fun setTime(time : String)

        fun setObjectName(objectName : String)
        fun setObjectId(objectId : String)
        fun setAddress(address : String)
        fun setInstructions(text : String)
        fun setResult(text : String)

        fun setConfirmButtonEnabled(enabled : Boolean)
        fun setServiceButtonEnabled(enabled : Boolean)
        fun setSendResultButtonEnabled(enabled: Boolean)

        fun openMainScreen()
        fun openResponsibleList(responsibleList : List<Responsible>)
        fun openImagesScreen(images : List<Pair<String, String>>)

        fun setConnectionStatus(status : String)

        fun stopLocationUpdates()
        /**
         * Pairs with stopLocationUpdates; since the presenter is itself a LocationListener, it can
         * pass itself here.
         */
        fun requestLocationUpdate(locationListener: LocationListener)

        fun showServiceConfigDialog()

        fun loadFiles(files : List<String>)

    }

    /**
     * Besides user actions, the presenter receives location fixes, request events and connection
     * changes through the interfaces it extends.
     */
    interface Presenter : LocationListener, RequestEventsListener, ConnectionWatcher, Destroyable {

        fun init()
        fun onConfirmButtonClick()
        fun onServiceButtonClick()

        fun onServiceConfigProvided(time : Int, type : Int)
        fun onResultProvided(result : String)
        fun onShowPhotoButtonClick()
        fun onShowResponsibleListButtonClick()
        fun onShowMapsButtonClick()

    }

}
