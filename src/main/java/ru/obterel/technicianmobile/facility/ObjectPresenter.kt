/*
 * Drives the screen for one serviced facility. At construction it subscribes as a connection
 * watcher and repository listener. In init it fills the view from cached repository data, then
 * polls for the object, event and equipment lists through a timer. Repository responses go to
 * private handlers that replace the held facility, push lists to the view and clear refresh
 * indicators, while button handlers read photos, maps, responsible people and end-of-service
 * options on background threads. The uploading flag and the timer are shared state: uploading
 * stops polling and suppresses file downloads until onUploadingEnd starts a new timer, and
 * onDestroy undoes the subscriptions.
 */
package ru.obterel.technicianmobile.facility

import java.util.Timer
import kotlin.concurrent.thread
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.rubegprotocol.watchers.ConnectionWatcher
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.DataWrapper
import ru.obterel.technicianmobile.models.Equipment
import ru.obterel.technicianmobile.models.Event
import ru.obterel.technicianmobile.models.Facility
import ru.obterel.technicianmobile.models.RemoteFile
import ru.obterel.technicianmobile.models.Responsible
import ru.obterel.technicianmobile.models.ServiceMeta
import ru.obterel.technicianmobile.models.ServiceType
import ru.obterel.technicianmobile.network.objects.ObjectEventsListener
import ru.obterel.technicianmobile.network.objects.ObjectsRepository
import ru.obterel.technicianmobile.utils.schedule

/**
 * facility is a var because each objects-list update replaces it with the fresh entry whose id
 * matches; that id drives every request and filter below.
 */
class ObjectPresenter(
    private val view: ObjectContract.View,
    private var facility: Facility,
    private val protocol: RubegProtocol,
    private val credentials: Credentials,
    private val objectsRepository: ObjectsRepository
) : ObjectContract.Presenter, ConnectionWatcher, ObjectEventsListener {
    /**
     * True between onUploadingStarted and onUploadingEnd; while set, photo and map list responses
     * are ignored, so no downloads start.
     */
    private var uploading = false
    /**
     * Replaced rather than reused in onUploadingEnd, because a java.util.Timer that has been
     * cancelled accepts no new tasks.
     */
    private var timer = Timer()
    /**
     * Assigned once in the initializer; null when nothing is stored for the facility or the stored
     * time window has passed.
     */
    override val serviceMeta: ServiceMeta?
    var responsibleList: List<Responsible> = ArrayList()

    init {
        // Lets onConnectionLost and onConnectionEstablished update the status and buttons until
        // onDestroy unsubscribes.
        protocol.subscribe(this)

        // Each setter receives a bound reference to a private handler, so repository updates land
        // in this presenter's view.
        objectsRepository.setOnObjectListUpdated(::onObjectsListUpdated)
        objectsRepository.setOnResponsibleListUpdated(::onResponsibleListUpdated)
        objectsRepository.setOnEventListUpdated(::onEventsListUpdated)
        objectsRepository.setOnEquipmentListUpdated(::onEquipmentListUpdated)
        objectsRepository.setOnPhotosListReceiveListener(::onPhotosListReceive)
        objectsRepository.setOnMapsListReceiveListener(::onMapsListReceive)
        objectsRepository.setOnObjectEventsListener(this)

        // Stored service meta is dropped once the service time has run out
        serviceMeta = objectsRepository.getServiceMeta(facility.id)
            ?.takeIf { System.currentTimeMillis() < it.time + it.duration * 1000 }
    }

    override fun init() {
        view.setTitle(credentials.username)

        if (protocol.isConnected) {
            view.setConnectionStatus("Соединение установлено")
        } else {
            view.setConnectionStatus("Ожидание соединения")
        }

        // Runs the cached list through the same handler that later receives updates, so the view
        // is filled before any poll returns, and the screen closes at once if the facility is no
        // longer listed.
        onObjectsListUpdated(objectsRepository.getObjectList())

        // Hands onTick to the timer through the project's schedule helper with arguments 0 and
        // 10_000; onUploadingStarted and onDestroy cancel this timer.
        timer.schedule(0, 10_000, ::onTick)

        // A null serviceMeta, or any type other than REQUEST or TASK, hides the button.
        when (serviceMeta?.type) {
            ServiceType.REQUEST -> {
                view.setShowTaskButtonLabel("Показать текст заявки")
            }
            ServiceType.TASK -> {
                view.setShowTaskButtonLabel("Показать текст поручения")
            }
            else -> {
                view.hideShowTaskButton()
            }
        }

        // The completion callbacks are empty, so a failed maps or photos request is not reported
        // to the user.
        objectsRepository.sendMapsListRequest(facility.id) {}
        objectsRepository.sendPhotosListRequest(facility.id) {}
    }

    override fun onUploadingStarted() {
        uploading = true
        // Polling stops for the upload; the timer stays cancelled until onUploadingEnd builds a
        // new one.
        timer.cancel()
        view.stopLoadingFiles()
    }

    override fun onUploadingEnd() {
        uploading = false
        // The old timer is cancelled first, so a repeated call never leaves two timers polling.
        timer.cancel()
        timer = Timer()
        timer.schedule(0, 10_000, ::onTick)
    }

    private fun onTick() {
        // The objects request carries no facility id, while the events and equipment requests are
        // scoped to this facility; responses reach the handlers registered in the initializer.
        objectsRepository.sendObjectsListRequest {}
        objectsRepository.sendEventsListRequest(facility.id) {}
        objectsRepository.sendEquipmentListRequest(facility.id) {}
    }

    private fun onPhotosListReceive(photos: List<RemoteFile>) {
        if (uploading) return

        // Null or blank names are dropped; the rest get the photo/ prefix, with double and then
        // single backslashes turned into slashes, so dir\\sub\a.jpg becomes photo/dir/sub/a.jpg.
        val files = photos
            .filter { !it.name.isNullOrBlank() }
            .map { "photo/" + it.name!!.replace("\\\\", "/").replace('\\', '/') }

        // An empty result leaves the view untouched instead of calling loadFiles.
        if (files.isNotEmpty()) view.loadFiles(files)
    }

    private fun onMapsListReceive(maps: List<RemoteFile>) {
        if (uploading) return

        // Same conversion as for photos but with the maps/ prefix; these relative paths must match
        // the ones onShowMapsButtonClick builds.
        val files = maps
            .filter { !it.name.isNullOrBlank() }
            .map { "maps/" + it.name!!.replace("\\\\", "/").replace('\\', '/') }

        if (files.isNotEmpty()) view.loadFiles(files)
    }

    override fun onShowPhotoButtonClick() {
        // The photo list is read on a new thread, and openImagesScreen is called from that same
        // thread.
        thread {
            val rawPhotos = objectsRepository.getPhotosList(facility.id)

            // Each pair holds the full cache path from getPath and the file's description, using
            // the same relative path onPhotosListReceive requested.
            val files = rawPhotos
                .filter { !it.name.isNullOrBlank() }
                .map { Pair(getPath("photo/" + it.name!!.replace("\\\\", "/").replace('\\', '/')), it.description) }

            view.openImagesScreen(files)
        }
    }

    override fun onShowMapsButtonClick() {
        thread {
            val rawMaps = objectsRepository.getMapsList(facility.id)

            val files = rawMaps
                .filter { !it.name.isNullOrBlank() }
                .map { Pair(getPath("maps/" + it.name!!.replace("\\\\", "/").replace('\\', '/')), it.description) }

            view.openImagesScreen(files)
        }
    }

    /**
     * Joins the view's cache directory and the relative name, e.g. cache dir /c with photo/a.jpg
     * gives /c/photo/a.jpg.
     */
    private fun getPath(filename: String): String {
        return "${view.getLocalCacheDir()}/${filename}"
    }

    override fun loadResponsibleList() {
        thread {
            // Going through the update handler filters the list to this facility again.
            val responsible = objectsRepository.getResponsibleListByObjectId(facility.id)
            onResponsibleListUpdated(responsible)
        }
    }

    override fun loadEventsList() {
        thread {
            val events = objectsRepository.getEventListByObjectId(facility.id)
            onEventsListUpdated(events)
        }
    }

    override fun loadEquipmentList() {
        thread {
            val equipment = objectsRepository.getEquipmentListByObjectId(facility.id)
            onEquipmentListUpdated(equipment)
        }
    }

    override fun startEventsRefreshing() {
        view.isEventsListRefreshing = true
        // Only failure is handled here; on success the flag stays set until onEventsListUpdated
        // clears it.
        objectsRepository.sendEventsListRequest(facility.id) { success ->
            if (!success) {
                view.showErrorMessage("Не удалось выполнить запрос")
                view.isEventsListRefreshing = false
            }
        }
    }

    override fun startEquipmentRefreshing() {
        view.isEquipmentListRefreshing = true
        objectsRepository.sendEquipmentListRequest(facility.id) { success ->
            if (!success) {
                view.showErrorMessage("Не удалось выполнить запрос")
                view.isEquipmentListRefreshing = false
            }
        }
    }

    override fun startResponsibleRefreshing() {
        view.isEquipmentListRefreshing = true
        objectsRepository.sendObjectsListRequest { success ->
            if (!success) {
                view.showErrorMessage("Не удалось выполнить запрос")
                view.isEquipmentListRefreshing = false
            }
        }
    }

    override fun onCountDownTick(time: Long) {
        // Example: 3723000 ms gives 3723 s, so hours 1, minutes 2, seconds 3, shown as 01:02:03.
        val totalSeconds = time / 1000

        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        // Each part gets a leading zero only when below 10; hours of 100 or more print in full.
        val displayHours = (if (hours < 10) "0" else "") + hours
        val displayMinutes = (if (minutes < 10) "0" else "") + minutes
        val displaySeconds = (if (seconds < 10) "0" else "") + seconds

        view.setTimeLeft("$displayHours:$displayMinutes:$displaySeconds")
    }

    override fun onCountDownFinish() {
        view.openMainScreen()
    }

    override fun onCancelServiceButtonClick() {
        thread {
            // Both option lists are read on the background thread before the dialog opens.
            val resultOptions = objectsRepository.getResultOptions()
            val remarkOptions = objectsRepository.getRemarkOptions()
            view.showEndServiceDialog(resultOptions, remarkOptions)
        }
    }

    override fun endService(
        result: String,
        remarksProvided: Boolean,
        remarks: String,
        briefing: Boolean,
        taskResultProvided: Boolean
    ) {
        // The error message covers only the end-service request; the result calls below ignore
        // their outcome.
        objectsRepository.sendEndServiceRequest(facility.id, result, remarksProvided, remarks, briefing) {success ->
            if (!success) {
                view.showErrorMessage("Не удалось выполнить запрос")
            }
        }

        // The result string is also sent to the request or task only when the caller passes
        // taskResultProvided; taskId must be non-null here or the !! throws.
        if (serviceMeta != null && taskResultProvided) {
            if (serviceMeta.type === ServiceType.REQUEST) {
                objectsRepository.sendRequestResult(serviceMeta.taskId!!, result) {}
            } else if (serviceMeta.type === ServiceType.TASK) {
                objectsRepository.sendTaskResult(serviceMeta.taskId!!, result) {}
            }
        }
    }

    private fun updateView() {
        view.setName(facility.name)
        view.setId(facility.id)
        view.setINN(facility.inn)
        view.setINNofExecutor(facility.innOfExecutor)
        view.setAddress(facility.address)
        // A null allocated time is shown as 0.
        view.setAllocatedTime(facility.allocatedTime?.toString() ?: "0")

        setupButtons()
    }

    private fun setupButtons() {
        view.setMakePhotoButtonEnabled(true)
        // Prolonging needs both an active service and a prolong template in serviceMeta.
        view.setProlongButtonEnabled(facility.onService && (serviceMeta?.prolongRequest != null))
        view.setCancelServiceButtonEnabled(facility.onService)

        // Losing the connection overrides the values set above for the photo and cancel buttons;
        // the prolong button keeps its state.
        if (!protocol.isConnected) {
            view.setMakePhotoButtonEnabled(false)
            view.setCancelServiceButtonEnabled(false)
        }
    }

    override fun prolongService(time: Int) {
        // The template's placeholder takes the minutes or units as given, e.g. "ext
        // #time_placeholder#" with 30 becomes "ext 30"; missing meta or template yields null.
        val request = serviceMeta?.prolongRequest?.replace("#time_placeholder#", time.toString())
        if (request == null) {
            view.showErrorMessage("Невозможно продлить время обслуживания")
            return
        }

        objectsRepository.makeRequest(request) { success ->
            if (!success) {
                view.showErrorMessage("Не удалось продлить время обслуживания")
            }
        }
    }

    override fun onConnectionLost() {
        view.setConnectionStatus("Ожидание соединения")
        setupButtons()
    }

    override fun onConnectionEstablished() {
        view.setConnectionStatus("Соединение установлено")
        setupButtons()
    }

    private fun onObjectsListUpdated(objectsData: DataWrapper<List<Facility>>) {
        val object_ = objectsData.data
            .find { it.id == facility.id }

        // A facility missing from the list is treated as taken off service: the message shows and
        // the screen closes without touching the held facility.
        if (object_ == null) {
            view.showErrorMessage("Объект снят с обслуживания")
            view.openMainScreen()
            return
        }

        facility = object_

        updateView()
    }

    private fun onResponsibleListUpdated(responsibleData: DataWrapper<List<Responsible>>) {
        // Keeps only this facility's entries; onShowResponsibleListButtonClick shows whatever was
        // last stored.
        responsibleList = responsibleData.data
            .filter { it.objectId == facility.id }
    }

    override fun onShowResponsibleListButtonClick() {
        view.openResponsibleList(responsibleList)
    }

    private fun onEventsListUpdated(eventsData: DataWrapper<List<Event>>) {
        view.updateEventsList(eventsData.data)
        // Clears the indicator set by startEventsRefreshing, whether the list came from a poll or
        // a manual refresh.
        view.isEventsListRefreshing = false
    }

    private fun onEquipmentListUpdated(equipmentData: DataWrapper<List<Equipment>>) {
        view.updateEquipmentList(equipmentData.data)
        view.isEquipmentListRefreshing = false
    }

    override fun onServiceTimeReceived(time: Int) {
        // time is in seconds; 90 becomes 90000 ms for both the countdown and the reminder.
        view.startCountDownTimer(time * 1000L)
        view.setReminder(facility.id, facility.name, time * 1000L)
    }

    override fun onEndServiceResponse() {
        view.stopCountDownTimer()
    }

    override fun onEndBriefingResponse() {
        view.stopCountDownTimer()
        view.openMainScreen()
    }

    override fun onDestroy() {
        // Undoes the subscription from the initializer so no connection callbacks reach a
        // destroyed view, then stops polling.
        protocol.unsubscribe(this)
        objectsRepository.onDestroy()
        timer.cancel()
    }
}
