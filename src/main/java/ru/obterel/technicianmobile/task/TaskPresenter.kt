/*
 * Runs the screen for a single task. It fills the view from the Task, switches the action buttons
 * on or off, and passes user actions on as requests to the tasks and objects repositories. The
 * init block subscribes to the protocol and registers the repository listeners at construction;
 * init() must be called afterwards to draw the view, load the responsible list, start the timer
 * and ask for a location. Replies come back through those listeners, which replace task, objects
 * or the responsible list and then re-run updateView or setupButtons. Button state therefore
 * follows these fields, the connection state and the cached location; onDestroy unsubscribes,
 * tears down both repositories and cancels the timer.
 */
package ru.obterel.technicianmobile.task

import android.location.Location
import android.os.Bundle
import java.util.Timer
import kotlin.concurrent.thread
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.DataWrapper
import ru.obterel.technicianmobile.models.ExtendedServiceConfiguration
import ru.obterel.technicianmobile.models.Facility
import ru.obterel.technicianmobile.models.RemoteFile
import ru.obterel.technicianmobile.models.Responsible
import ru.obterel.technicianmobile.models.Task
import ru.obterel.technicianmobile.network.objects.ObjectsRepository
import ru.obterel.technicianmobile.network.tasks.TasksRepository
import ru.obterel.technicianmobile.utils.schedule

class TaskPresenter (
        private val view: TaskContract.View,
        private var task: Task,
        private val credentials: Credentials,
        private val protocol: RubegProtocol,
        private val tasksRepository: TasksRepository,
        private val objectsRepository: ObjectsRepository
) : TaskContract.Presenter {

    /**
     * Result sent by this screen. onResultProvided sets it only after the send succeeds, and
     * onResultResponseReceived clears it when the server rejects it; while set, it takes the place
     * of task.result in the view.
     */
    private var result: String? = null
    private var timer = Timer()
    /**
     * Facility list from the objects repository. setupButtons and onServiceButtonClick use it to
     * tell whether this object or another one is already on service.
     */
    private var objects: List<Facility> = ArrayList()
    /**
     * Stays null until onLocationChanged runs; until then the view's own last known location is
     * used instead.
     */
    private var lastKnownLocation: Location? = null
    private var responsibleList: List<Responsible> = ArrayList()
    override fun init() {
        view.setTitle(credentials.username)
        // Sets the connection label and the first button state before updateView draws the rest.
        if (protocol.isConnected)
            onConnectionEstablished()
        else
            onConnectionLost()
        updateView()
        // Synchronous first load. onResponsibleListUpdated later replaces it with the same
        // object's entries taken from the pushed list.
        responsibleList = tasksRepository.getResponsibleListByObjectId(task.objectId).data
        // onTick is handed to the timer here and stops only when onDestroy cancels it.
        timer.schedule(0, 10000, this::onTick)
        view.requestLocationUpdate(this)
        // The callbacks are left empty because the file lists arrive through the listeners
        // registered in the init block, which lead to onMapsListReceive and onPhotosListReceive.
        objectsRepository.sendMapsListRequest(task.objectId) {  }
        objectsRepository.sendPhotosListRequest(task.objectId) {  }
    }

    override fun onDestroy() {
        protocol.unsubscribe(this)
        tasksRepository.onDestroy()
        objectsRepository.onDestroy()
        timer.cancel()
    }

    /**
     * Runs during construction, after the property initializers above it, so every listener is in
     * place before init() sends any request.
     */
    init {
        protocol.subscribe(this)
        tasksRepository.setOnTaskListUpdated(this::onTasksListUpdated)
        tasksRepository.setOnResponsibleListUpdated(this::onResponsibleListUpdated)
        tasksRepository.setOnTaskEventsListener(this)
        tasksRepository.setOnTaskRejectedListener(this::onRejectionConfirmed)
        tasksRepository.setOnServiceRejectedListener(this::onServiceRejected)
        objectsRepository.setOnObjectListUpdated(this::onObjectsListUpdated)
        objectsRepository.setOnPhotosListReceiveListener(this::onPhotosListReceive)
        objectsRepository.setOnMapsListReceiveListener(this::onMapsListReceive)
    }

    internal fun onRejectionConfirmed(confirmed: Boolean) {
        if (confirmed)
            view.close()
        else
            view.showErrorMessage("Отказ от поручения отклонен")
    }

    internal fun onPhotosListReceive(photos: List<RemoteFile>) {
        // Blank or missing names are dropped. Double backslashes, then single ones, become forward
        // slashes, so a name a\\b\c becomes photo/a/b/c. loadFiles is skipped when nothing is
        // left.
        val paths = photos.mapNotNull { it.name }
                .filter { it.isNotBlank() }
                .map { "photo/" + it.replace("\\\\", "/").replace('\\', '/') }
        if (paths.count() > 0)
            view.loadFiles(paths)
    }

    internal fun onMapsListReceive(maps: List<RemoteFile>) {
        // Same path rules as for photos, under the maps/ prefix.
        val paths = maps.mapNotNull { it.name }
                .filter { it.isNotBlank() }
                .map { "maps/" + it.replace("\\\\", "/").replace('\\', '/') }
        if (paths.count() > 0)
            view.loadFiles(paths)
    }

    override fun onShowPhotoButtonClick() {
        // The repository call runs on a new thread. Each pair is the cache-directory path, built
        // with the same relative form as onPhotosListReceive, together with the file's
        // description.
        thread {
            view.openImagesScreen(objectsRepository.getPhotosList(task.objectId)
                    .filter { it.name?.isNotBlank() ?: false }
                    .map {
                        Pair(getPath("photo/" +
                                (it.name ?: "")
                                        .replace("\\\\", "/")
                                        .replace('\\', '/')),
                                it.description)
                    })
        }
    }

    override fun onShowMapsButtonClick() {
        // Same as the photo button, using the maps list and the maps/ prefix.
        thread {
            view.openImagesScreen(objectsRepository.getMapsList(task.objectId)
                    .filter { it.name?.isNotBlank() ?: false }
                    .map {
                        Pair(getPath("maps/" +(it.name ?: "")
                                .replace("\\\\", "/")
                                .replace('\\', '/')),
                                it.description)
                    })
        }
    }

    private fun getPath(filename: String): String =
            "${view.getLocalCacheDir()}/$filename"


    override fun onTaskRejected(reason: String) {
        tasksRepository.sendRejectRequest(task.id, reason) {
            if (!it)
                view.showErrorMessage("Не удалось выполнить запрос")
        }
    }

    override fun onConfirmButtonClick() {
        tasksRepository.sendConfirmationRequest(task.id) {
            if (!it) {
                view.showErrorMessage("Не удалось выполнить запрос")
            }
        }
    }

    override fun onResultProvided(result: String) {
        // this.result is stored only when the send succeeds. It becomes task.result only when
        // onResultResponseReceived reports that the server accepted it.
        tasksRepository.sendTaskResult(task.id, result) {
            if (!it)
                view.showErrorMessage("Не удалось выполнить запрос")
            else
                this.result = result
        }
    }

    override fun onServiceConfigProvided(time: Int, type: Int) {
        // The task's own service type goes into the configuration together with the time and type
        // chosen by the user.
        val config = ExtendedServiceConfiguration(task.objectId, time, type, task.serviceType)
        tasksRepository.sendServiceRequest(config, task) {
            if (!it)
                view.showErrorMessage("Не удалось выполнить запрос")
        }
    }

    /**
     * Both replies come back through onTasksListUpdated and onObjectsListUpdated, which refresh
     * the view and buttons.
     */
    internal fun onTick() {
        tasksRepository.sendTaskListRequest { }
        objectsRepository.sendObjectsListRequest { }
    }

    private fun updateView() {
        val serviceType = when (task.serviceType) {
            0 -> "ТО 1"
            1 -> "ТО 2"
            2 -> "ТО 4"
            3 -> "ТО 5"
            4 -> "ТО 6"
            5 -> "ТО 7"
            else -> ""
        }

        // timeMin is split as a count of seconds: 3725 gives 1, 2, 5 and shows as 01:02:05, while
        // 125 gives 0 hours and shows as 02:05. Each part is zero-padded to two digits.
        val hr = task.timeMin / 3600
        val min = (task.timeMin % 3600) / 60
        val sec = (task.timeMin % 60)

        val hourString = "${if (hr < 10) "0" else ""}$hr"
        val minuteString = "${if (min < 10) "0" else ""}$min"
        val secondString = "${if (sec < 10) "0" else ""}$sec"

        val timeString =
                if (hr > 0) "$hourString:$minuteString:$secondString"
                else "$minuteString:$secondString"

        view.setObjectName(task.objectName)
        view.setObjectId(task.objectId)
        view.setAddress(task.address)
        view.setAppointedTime(task.appointedTime)
        view.setServiceType(serviceType)
        view.setInstructions(task.text)
        view.setType(task.type)
        view.setTimeLimit(timeString)
        // A locally accepted result is shown ahead of the one in the task.
        view.setResult(result ?: task.result)
        setupButtons()
    }

    private fun setupButtons() {
        // While disconnected, every action button is off, whatever the task's state.
        if (!protocol.isConnected) {
            view.setRejectButtonEnabled(false)
            view.setConfirmButtonEnabled(false)
            view.setSendResultButtonEnabled(false)
            view.setServiceButtonEnabled(false)
            return
        }
        if (task.confirmed) {
            view.setRejectButtonEnabled(false)
            view.setConfirmButtonEnabled(false)
            // After confirmation, a result can be sent only while the task has none.
            view.setSendResultButtonEnabled(task.result.isNullOrBlank())
        } else {
            view.setRejectButtonEnabled(true)
            view.setConfirmButtonEnabled(true)
            view.setSendResultButtonEnabled(false)
        }
        // Another object blocks service if it is on service at a different address and is not a
        // user object. This object being on service, a status code in the listed set, or an
        // existing result also turns the button off.
        val inWork = objects.any { it.onService && it.address != task.address && !it.userObject }
        val alreadyServiced = objects.any { it.id == task.objectId && it.onService }
        val isResultProvided = !task.result.isNullOrBlank()
        val guardSignalProvided = listOf(3, 7, 8, 10).contains(task.statusCode)
        val distance = task.distance
        val serviceEnabled =
                !alreadyServiced && !inWork && !guardSignalProvided && !isResultProvided
        // A null or zero distance means no distance check is made.
        if (distance == null || distance == 0)
            view.setServiceButtonEnabled(serviceEnabled)
        else {
            // Location.distanceTo returns metres, so with a distance of 200 an object 150 m away
            // keeps the button on. Without any fix the button stays off and a new location update
            // is requested; onLocationChanged then re-runs this method.
            val location = lastKnownLocation ?: view.getLastKnownLocation()
            val lat = task.latitude
            val lon = task.longitude
            if (lat != null && lon != null) {
                if (location != null) {
                    val objectLocation = Location("")
                    objectLocation.latitude = lat
                    objectLocation.longitude = lon
                    view.setServiceButtonEnabled(
                            serviceEnabled &&
                                    objectLocation.distanceTo(location) <= distance)
                } else {
                    view.setServiceButtonEnabled(false)
                    view.requestLocationUpdate(this)
                }
            } else
                view.setServiceButtonEnabled(serviceEnabled)
        }
    }

    override fun onServiceButtonClick() {
        // The checks run in a fixed order, and the first failing one picks the message. Unlike
        // setupButtons, this handler also requires the task to be confirmed.
        if (!task.confirmed) {
            view.showErrorMessage("Поручение не подтверждено")
            return
        }

        val inWork = objects.any { it.onService && it.address != task.address && !it.userObject }
        if (inWork) {
            view.showErrorMessage("Нельзя поставить объект на обслуживание, пока не завершится обслуживание других объектов")
            return
        }

        val alreadyServiced = objects.any { it.id == task.objectId && it.onService }
        if (alreadyServiced) {
            view.showErrorMessage("Объект уже на обслуживании")
            return
        }

        val isResultProvided = !task.result.isNullOrBlank()
        if (isResultProvided) {
            view.showErrorMessage("Поручение выполнено")
            return
        }

        val guardSignalProvided = listOf(3, 7, 8, 10).contains(task.statusCode)
        if (guardSignalProvided) {
            view.showErrorMessage("Объект под охраной")
            return
        }
        val distance = task.distance
        if (distance == null || distance == 0)
            view.showServiceConfigDialog()
        else {
            val location = lastKnownLocation ?: view.getLastKnownLocation()
            val lat = task.latitude
            val lon = task.longitude
            // A missing location blocks the action only when the object has coordinates to check.
            if (location == null && lat != null && lon != null) {
                view.showErrorMessage("Не удалось проверить расстояние до объекта: отсутствуют данные о текущем местоположении. Попробуйте позже")
                view.requestLocationUpdate(this)
                return
            }
            if (lat != null && lon != null) {
                val objectLocation = Location("")
                objectLocation.latitude = lat
                objectLocation.longitude = lon
                if (objectLocation.distanceTo(location) > distance) {
                    view.showErrorMessage("Объект слишком далеко")
                    return
                }
            } else
                view.showErrorMessage("Не удалось проверить расстояние до объекта: координаты объекта отсутствуют")
            view.showServiceConfigDialog()
        }
    }

    override fun onShowResponsibleListButtonClick() {
        view.openResponsibleList(responsibleList)
    }

    override fun onConnectionLost() {
        view.setConnectionStatus("Ожидание соединения")
        setupButtons()
    }

    override fun onConnectionEstablished() {
        view.setConnectionStatus("Соединение установлено")
        setupButtons()
    }

    override fun onServiceResponseReceived() { }

    internal fun onTasksListUpdated(tasksData: DataWrapper<List<Task>>) {
        // The task is matched by id in each pushed list. If it is gone, the screen returns to the
        // main screen instead of keeping a stale task.
        val newTask = tasksData.data.find { it.id == task.id }
        if (newTask == null) {
            view.showErrorMessage("Данного поручения больше не существует")
            view.openMainScreen()
            return
        }
        task = newTask
        updateView()
    }

    internal fun onResponsibleListUpdated(responsibleData: DataWrapper<List<Responsible>>) {
        responsibleList = responsibleData.data.filter { it.objectId == task.objectId }
    }

    override fun onConfirmationResponseReceived(confirmed: Boolean) {
        if (!confirmed)
            view.showErrorMessage("Поручение не подтверждено")
        // Changes the local task in place. The next task list pushed by onTasksListUpdated
        // replaces it with the server's copy.
        task.confirmed = confirmed
        setupButtons()
    }

    override fun onResultResponseReceived(resultAccepted: Boolean) {
        if (!resultAccepted) {
            view.showErrorMessage("Результат не сохранён")
            result = null
        }
        // After a rejection result is null, so the task keeps its previous result.
        task.result = result ?: task.result
        updateView()
    }

    internal fun onObjectsListUpdated(objectsData: DataWrapper<List<Facility>>) {
        objects = objectsData.data
        setupButtons()
    }


    /**
     * One fix is enough: updates are stopped at once and the buttons are recalculated using it.
     */
    override fun onLocationChanged(location: Location) {
        lastKnownLocation = location
        view.stopLocationUpdates()
        setupButtons()
    }

    /**
     * These overrides are left empty; among the location callbacks only onLocationChanged changes
     * any state.
     */
    override fun onProviderDisabled(provider: String) { }

    override fun onProviderEnabled(provider: String) { }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { }

    internal fun onServiceRejected() {
        view.showErrorMessage("Постановка на обслуживание отклонена")
    }
}
