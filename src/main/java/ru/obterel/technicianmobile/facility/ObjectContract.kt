/*
 * Defines both sides of the facility screen. View covers what the presenter may change: texts,
 * button states, the countdown, dialogs, lists and navigation. Presenter covers what the view
 * calls on lifecycle events and user actions. ObjectActivity implements View, gets a Presenter
 * from a factory that takes the view, facility and credentials, wires the list hooks and then
 * calls init.
 */
package ru.obterel.technicianmobile.facility

import ru.obterel.rubegprotocol.watchers.ConnectionWatcher
import ru.obterel.technicianmobile.common.Destroyable
import ru.obterel.technicianmobile.common.ErrorReporting
import ru.obterel.technicianmobile.models.Equipment
import ru.obterel.technicianmobile.models.Event
import ru.obterel.technicianmobile.models.Responsible
import ru.obterel.technicianmobile.models.ServiceMeta
import ru.obterel.technicianmobile.network.objects.ObjectEventsListener

interface ObjectContract {
    interface View : ErrorReporting {
        fun setId(id: String)
        fun setName(name: String)
        fun setAddress(address: String)
        fun setINN(inn: String)
        fun setAllocatedTime(time: String)

        fun setShowTaskButtonLabel(label: String)
        fun setCancelServiceButtonEnabled(enabled: Boolean)
        fun setProlongButtonEnabled(enabled: Boolean)
        fun setMakePhotoButtonEnabled(enabled: Boolean)

        fun setConnectionStatus(status: String)
        fun setINNofExecutor(inn: String)
        fun setTitle(title: String)

        /**
         * Time is in milliseconds. The implementation restarts a one-second countdown that feeds
         * onCountDownTick and onCountDownFinish.
         */
        fun startCountDownTimer(time: Long)
        fun stopCountDownTimer()
        fun setTimeLeft(time: String)

        fun openMainScreen()
        fun showEndServiceDialog(resultOptions: List<String>, remarkOptions: List<String>)
        fun loadFiles(files: List<String>)
        fun stopLoadingFiles()
        fun openResponsibleList(responsibleList: List<Responsible>)
        fun openImagesScreen(images: List<Pair<String, String>>)
        fun hideMakePhotoButton()
        fun hideCancelServiceButton()
        fun hideShowTaskButton()

        /**
         * The implementation drops list updates made while the matching view is not created.
         */
        val isEventsFragmentViewCreated: Boolean
        fun updateEventsList(events: List<Event>)
        var isEventsListRefreshing: Boolean

        val isEquipmentFragmentViewCreated: Boolean
        fun updateEquipmentList(equipmentList: List<Equipment>)
        var isEquipmentListRefreshing: Boolean

        /**
         * time is the remaining time in milliseconds; no reminder is set when 5 minutes or less
         * remain.
         */
        fun setReminder(objectId: String, objectName: String, time: Long)

        fun getLocalCacheDir(): String
    }

    interface Presenter: ObjectEventsListener, ConnectionWatcher, Destroyable {
        /**
         * Callers such as the task button skip their action while this is null.
         */
        val serviceMeta: ServiceMeta?

        fun init()

        /**
         * The load methods run when a fragment's view is created. The start-refreshing methods run
         * on swipe, and on start when the view already exists.
         */
        fun loadEventsList()
        fun startEventsRefreshing()
        fun loadEquipmentList()
        fun startEquipmentRefreshing()

        fun onCountDownTick(millis: Long)
        fun onCountDownFinish()

        fun onShowMapsButtonClick()
        /**
         * Receives seconds, a multiple of 300 when it comes from the prolong dialog.
         */
        fun prolongService(time: Int)
        fun loadResponsibleList()
        fun startResponsibleRefreshing()
        fun onShowResponsibleListButtonClick()
        fun onShowPhotoButtonClick()
        fun onCancelServiceButtonClick()
        /**
         * The arguments come unchanged from the end-service dialog's submit.
         */
        fun endService(
                resultOption: String,
                isRemarksProvided: Boolean, remarks: String,
                isBriefingProvided: Boolean,
                isResultProvided: Boolean
        )

        /**
         * Called in pairs around a photo upload: started just before UploadService launches, ended
         * from the upload dialog.
         */
        fun onUploadingStarted()
        fun onUploadingEnd()
    }
}
