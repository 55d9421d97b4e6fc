/*
 * Drives the screen for a single service request: it shows the request's fields, keeps its three
 * action buttons enabled or disabled, and forwards user actions to the requests and objects
 * repositories. The constructor registers this presenter with the protocol and repositories, so
 * their callbacks can arrive before init() runs. init() then fills the view, starts a timer that
 * polls the request and object lists, asks for a location fix, and requests the photo and map file
 * lists. Each later callback replaces the shared state (request, objects, lastKnownLocation,
 * result) and recomputes button states, until onDestroy() unsubscribes and cancels the timer.
 */
package ru.obterel.technicianmobile.request

import android.location.Location
import android.os.Bundle
import java.util.Timer
import kotlin.concurrent.thread
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.technicianmobile.models.BasicServiceConfiguration
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.DataWrapper
import ru.obterel.technicianmobile.models.Facility
import ru.obterel.technicianmobile.models.RemoteFile
import ru.obterel.technicianmobile.models.Request
import ru.obterel.technicianmobile.models.Responsible
import ru.obterel.technicianmobile.network.objects.ObjectsRepository
import ru.obterel.technicianmobile.network.requests.RequestsRepository
import ru.obterel.technicianmobile.utils.schedule

class RequestPresenter(
    private val view: RequestContract.View,
    private var request: Request,
    private val credentials: Credentials,
    private val protocol: RubegProtocol,
    private val requestsRepository: RequestsRepository,
    private val objectsRepository: ObjectsRepository
) : RequestContract.Presenter {

    /**
     * Cached fix from onLocationChanged; when null, the view's own last known location is used
     * instead.
     */
    private var lastKnownLocation: Location? = null
    /**
     * Result text the user submitted. It is shown in preference to request.result until the server
     * accepts or rejects it.
     */
    private var result: String? = null
    /**
     * Latest facility list from the objects repository, used to check which objects are already on
     * service.
     */
    private var objects: List<Facility> = listOf()
    private var responsibleList: List<Responsible> =  listOf()
    private val timer = Timer()

    init {
        // Registration happens at construction, so protocol and repository events can reach this
        // presenter even if init() is never called.
        protocol.subscribe(this)
        requestsRepository.setOnRequestListUpdated(this::onRequestListUpdated)
        requestsRepository.setOnResponsibleListUpdated(this::onResponsibleListUpdated)
        requestsRepository.setOnRequestEventsListener(this)
        requestsRepository.setOnServiceRejectedListener(this::onServiceRejected)
        objectsRepository.setOnObjectListUpdated(this::onObjectsListUpdated)
        objectsRepository.setOnPhotosListReceiveListener(this::onPhotosListReceive)
        objectsRepository.setOnMapsListReceiveListener(this::onMapsListReceive)
    }

    override fun init() {
        view.setTitle(credentials.username)
        if (protocol.isConnected) {
            onConnectionEstablished()
        } else {
            onConnectionLost()
        }
        updateView()
        // Seeds the responsible list synchronously; onResponsibleListUpdated later replaces it
        // with entries filtered by this request's objectId.
        responsibleList = requestsRepository.getResponsibleListByObjectId(request.objectId).data
        // Poll the request and object lists every 10 seconds
        timer.schedule(0, 10000, this::onTick)
        // Location updates are stopped again in onLocationChanged after the first fix arrives.
        view.requestLocationUpdate(this)
        // The empty lambdas ignore the send status. The lists arrive through onMapsListReceive and
        // onPhotosListReceive.
        objectsRepository.sendMapsListRequest(request.objectId){}
        objectsRepository.sendPhotosListRequest(request.objectId){}
    }

    /**
     * Turns server file names into relative cache paths and asks the view to load them, skipping
     * blank names. For example, a name like dir\sub\x.jpg becomes photo/dir/sub/x.jpg; doubled
     * backslashes are replaced first, so each pair yields one slash. Nothing is sent to the view
     * when no names remain.
     */
    private fun onPhotosListReceive(list: List<RemoteFile>) {
        val files = list.filter { !it.name.isNullOrBlank() }
            .map { "photo" + "/" + it.name.replace("\\\\", "/").replace('\\', '/') }
        if (files.size > 0)
            view.loadFiles(files)
    }

    /**
     * Same conversion as onPhotosListReceive, but under the maps prefix.
     */
    private fun onMapsListReceive(list: List<RemoteFile>) {
        val files = list.filter { !it.name.isNullOrBlank() }
            .map { "maps" + "/" + it.name.replace("\\\\", "/").replace('\\', '/') }
        if (files.size > 0)
            view.loadFiles(files)
    }

    override fun onShowPhotoButtonClick() {
        // Runs on a separate thread because getPhotosList is a blocking call that returns the list
        // directly. Each image is paired with its description and an absolute path under the
        // view's local cache directory.
        thread {
            val list = objectsRepository.getPhotosList(request.objectId)
            val files = list.filter { !it.name.isNullOrBlank() }
                .map { Pair(getPath("photo" + "/" + it.name.replace("\\\\", "/").replace('\\', '/')), it.description) }
            view.openImagesScreen(files)
        }
    }

    override fun onShowMapsButtonClick() {
        thread {
            val list = objectsRepository.getMapsList(request.objectId)
            val files = list.filter { !it.name.isNullOrBlank() }
                .map { Pair(getPath("maps" + "/" + it.name.replace("\\\\", "/").replace('\\', '/')), it.description) }
            view.openImagesScreen(files)
        }
    }

    private fun getPath(filename: String): String = "${view.getLocalCacheDir()}/$filename"

    override fun onConfirmButtonClick() {
        requestsRepository.sendConfirmationRequest(request.id) { ok ->
            if (!ok) {
                view.showErrorMessage("Не удалось выполнить запрос")
            }
        }
    }

    /**
     * The submitted text is kept in this.result only when the send succeeds; the server's verdict
     * arrives later in onResultResponseReceived.
     */
    override fun onResultProvided(result: String) {
        requestsRepository.sendRequestResult(request.id, result) { ok ->
            if (!ok) view.showErrorMessage("Не удалось выполнить запрос") else
                this.result = result
        }
    }

    override fun onServiceConfigProvided(time: Int, type: Int) {
        val config = BasicServiceConfiguration(request.objectId, time, type)
        requestsRepository.sendServiceRequest(config, request) { ok ->
            if (!ok) {
                view.showErrorMessage("Не удалось выполнить запрос")
            }
        }
    }

    /**
     * Called by the timer. Fresh lists come back through onRequestListUpdated and
     * onObjectsListUpdated, which refresh the screen.
     */
    internal fun onTick() {
        requestsRepository.sendRequestsListRequest {}
        objectsRepository.sendObjectsListRequest {}
    }

    private fun updateView() {
        view.setObjectName(request.objectName)
        view.setObjectId(request.objectId)
        view.setAddress(request.address)
        view.setTime(request.time)
        view.setInstructions(request.text)
        // A locally submitted result takes priority over the stored one until the server confirms
        // it.
        view.setResult(result ?: request.result)
        setupButtons()
    }

    /**
     * Recomputes all three button states. It is called after every change of connection, request,
     * objects or location. While disconnected, all three buttons are disabled. The service button
     * requires that this object is not on service, that no other non-user object at a different
     * address is on service, that the status code is outside {3, 7, 8, 10}, and that no result
     * exists.
     */
    private fun setupButtons() {
        if (!protocol.isConnected) {
            view.setConfirmButtonEnabled(false)
            view.setSendResultButtonEnabled(false)
            view.setServiceButtonEnabled(false)
            return
        }
        if (request.confirmed) {
            view.setConfirmButtonEnabled(false)
            view.setSendResultButtonEnabled(request.result.isNullOrBlank())
        } else {
            view.setConfirmButtonEnabled(true)
            view.setSendResultButtonEnabled(false)
        }
        val someObjectOnService = objects.any { it.onService && it.address != request.address && !it.userObject }
        val onService = objects.any { it.id == request.objectId && it.onService }
        val resultProvided = !request.result.isNullOrBlank()
        val guardSignalProvided = listOf(3, 7, 8, 10).contains(request.statusCode)
        val distance = request.distance
        // A null or zero distance means no proximity limit, so location is not checked.
        if (distance == null || distance == 0) {
            view.setServiceButtonEnabled(!onService and !someObjectOnService and !guardSignalProvided and !resultProvided)
            return
        }
        val location = lastKnownLocation ?: view.getLastKnownLocation()
        val lat = request.latitude
        val lon = request.longitude
        // With coordinates present, the button also requires that the device is within distance
        // metres of the object. For example, distance 200 with the device 150 m away enables it,
        // while 250 m away disables it. With no fix yet, the button stays disabled and a new
        // location update is requested.
        if (lat != null && lon != null) {
            if (location == null) {
                view.setServiceButtonEnabled(false)
                view.requestLocationUpdate(this)
                return
            }
            val objLocation = Location("").apply {
                latitude = lat; longitude = lon
            }
            val isClose = objLocation.distanceTo(location) <= distance
            view.setServiceButtonEnabled(
                !onService and !someObjectOnService and !guardSignalProvided and !resultProvided and isClose)
        }
        else {
            view.setServiceButtonEnabled(!onService and !someObjectOnService and !guardSignalProvided and !resultProvided)
        }
    }

    /**
     * Repeats the checks from setupButtons in the same order, but reports the first failing one to
     * the user instead of silently disabling the button. Passing all checks opens the service
     * configuration dialog, whose result comes back through onServiceConfigProvided.
     */
    override fun onServiceButtonClick() {
        if (!request.confirmed) {
            view.showErrorMessage("Заявка не подтверждена")
            return
        }
        val someObjectOnService = objects.any { it.onService && it.address != request.address && !it.userObject }
        if (someObjectOnService) {
            view.showErrorMessage("Нельзя поставить объект на обслуживание, пока не завершится обслуживание других объектов")
            return
        }
        val onService = objects.any { it.id == request.objectId && it.onService }
        if (onService) {
            view.showErrorMessage("Объект уже на обслуживании")
            return
        }
        val resultProvided = !request.result.isNullOrBlank()
        if (resultProvided) {
            view.showErrorMessage("Заявка выполнена")
            return
        }
        val guardSignalProvided = listOf(3, 7, 8, 10).contains(request.statusCode)
        if (guardSignalProvided) {
            view.showErrorMessage("Объект под охраной")
            return
        }
        val distance = request.distance
        if (distance == null || distance == 0) {
            view.showServiceConfigDialog()
        } else {
            val location = lastKnownLocation ?: view.getLastKnownLocation()
            val lat = request.latitude
            val lon = request.longitude
            // When both coordinates are present, this return guarantees that location is non-null
            // at the distanceTo call below.
            if (location == null && lat != null && lon != null) {
                view.showErrorMessage("Не удалось проверить расстояние до объекта: отсутствуют данные о текущем местоположении. Попробуйте позже")
                view.requestLocationUpdate(this)
                return
            }
            if (lat != null && lon != null) {
                val objLocation = Location("").apply {
                    latitude = lat; longitude = lon
                }
                if (objLocation.distanceTo(location) > distance) {
                    view.showErrorMessage("Объект слишком далеко")
                    return
                }
            }
            else {
                view.showErrorMessage("Не удалось проверить расстояние до объекта: координаты объекта отсутствуют")
            }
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

    /**
     * If the polled list no longer contains this request's id, the screen is closed. Otherwise the
     * request is replaced wholesale, so any local changes to it are overwritten by the server
     * copy.
     */
    internal fun onRequestListUpdated(requestsData: DataWrapper<List<Request>>) {
        val newRequest = requestsData.data.find { it.id == request.id }
        if (newRequest == null) {
            view.showErrorMessage("Данной заявки больше не существует")
            view.openMainScreen()
            return
        }
        request = newRequest
        updateView()
    }

    internal fun onResponsibleListUpdated(responsibleData: DataWrapper<List<Responsible>>) {
        responsibleList = responsibleData.data.filter { it.objectId == request.objectId }
    }

    /**
     * The confirmed flag is set on the current request object, even when the value is false; the
     * next poll may replace it.
     */
    override fun onConfirmationResponseReceived(confirmed: Boolean) {
        if (!confirmed) {
            view.showErrorMessage("Поручение не подтверждено")
        }
        request.confirmed = confirmed
        setupButtons()
    }

    /**
     * On rejection the pending result is cleared, so request.result keeps its previous value. On
     * acceptance the cached text is copied into the request.
     */
    override fun onResultResponseReceived(resultAccepted: Boolean) {
        if (!resultAccepted) {
            view.showErrorMessage("Результат не сохранён")
            result = null
        }
        request.result = result ?: request.result
        updateView()
    }

    internal fun onObjectsListUpdated(objectsData: DataWrapper<List<Facility>>) {
        objects = objectsData.data
        setupButtons()
    }

    /**
     * One fix is enough: updates stop immediately, and setupButtons or onServiceButtonClick ask
     * for another only when no location is available.
     */
    override fun onLocationChanged(location: Location) {
        lastKnownLocation = location
        view.stopLocationUpdates()
        setupButtons()
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        println("LocationProvider status changed")
    }

    override fun onProviderEnabled(provider: String) {
        println("LocationProvider enabled")
    }

    override fun onProviderDisabled(provider: String) {
        println("LocationProvider disabled")
    }

    internal fun onServiceRejected()  {
        view.showErrorMessage("Постановка на обслуживание отклонена")
    }

    /**
     * Cancelling the timer stops polling. Unsubscribing stops protocol callbacks to this
     * presenter.
     */
    override fun onDestroy() {
        protocol.unsubscribe(this)
        requestsRepository.onDestroy()
        objectsRepository.onDestroy()
        timer.cancel()
    }

    override fun onServiceResponseReceived() {}
}
