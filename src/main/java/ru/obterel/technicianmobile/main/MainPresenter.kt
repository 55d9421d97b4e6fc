package ru.obterel.technicianmobile.main

import android.content.res.Resources
import kotlin.concurrent.thread
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.database.TechnicianDatabase
import ru.obterel.technicianmobile.models.Facility
import ru.obterel.technicianmobile.models.UserActionType
import ru.obterel.technicianmobile.network.user.UserEventsListener
import ru.obterel.technicianmobile.network.user.UserRepository
import ru.obterel.technicianmobile.utils.Preferences

/**
 * Equals 3,600,000. The L suffix keeps multiples such as 24 hours (86,400,000) in Long.
 */
const val millisecondsInHour = 60 * 60 * 1000L

/**
 * Drives the main screen: the connection status, the "what's new" tip after an update, and the
 * user's own object, on which lunch, office and exchange are started and ended and whose time
 * left is counted down.
 */
class MainPresenter(
    private val view: MainContract.View,
    private val preferences: Preferences,
    private val database: TechnicianDatabase,
    private val userRepository: UserRepository,
    private val resources: Resources,
    private val version: String
) : MainContract.Presenter, UserEventsListener {

    private val protocol = RubegProtocol.sharedInstance
    /**
     * Null until the stored or the server's object list names one; the buttons stay disabled then.
     */
    private var userObject: Facility? = null

    init {
        protocol.subscribe(this)
        userRepository.setOnUserObjectUpdated(::onUserObjectUpdated)
        userRepository.setUserEventsListener(this)
    }

    override fun init() {
        view.setTitle(preferences.username ?: "")
        if (protocol.isConnected) onConnectionEstablished() else onConnectionLost()

        // The tip shows until the user closes it for this version.
        if (preferences.lastUsedVersion == version) {
            view.hideWhatIsNewTip(false)
        } else {
            view.setWhatIsNewTitle("Что нового в версии $version")
            view.setWhatIsNewContent(resources.getString(R.string.what_is_new))
        }

        // The stored object sets the buttons until the server's list arrives.
        thread { onUserObjectUpdated(userRepository.getUserObject()) }
    }

    private fun onUserObjectUpdated(userObject: Facility?) {
        this.userObject = userObject
        val action = userObject?.takeIf { it.onService }?.userActionType
        view.setLunchButtonLabel(if (action == UserActionType.LUNCH) "Закончить обед" else "Обед")
        view.setOfficeButtonLabel(if (action == UserActionType.OFFICE) "Закончить офис" else "Офис")
        view.setExchangeButtonLabel(if (action == UserActionType.EXCHANGE) "Закончить обмен" else "Обмен")
        // While one action runs, only it can be ended; lunch is taken once in 24 hours.
        val lunchAvailable = System.currentTimeMillis() - preferences.lastLunchTime >= 24 * millisecondsInHour
        view.setLunchButtonEnabled(userObject != null &&
                (action == UserActionType.LUNCH || action == null && lunchAvailable))
        view.setOfficeButtonEnabled(userObject != null && (action == null || action == UserActionType.OFFICE))
        view.setExchangeButtonEnabled(userObject != null && (action == null || action == UserActionType.EXCHANGE))
        if (action == null) view.stopCountDownTimer()
    }

    override fun onLunchButtonClick() {
        val userObject = userObject ?: return
        if (userObject.onService && userObject.userActionType == UserActionType.LUNCH)
            userRepository.sendEndLunchRequest(userObject.id, ::onRequestSent)
        else
            userRepository.sendLunchRequest(userObject.id, ::onRequestSent)
    }

    override fun onOfficeButtonClick() {
        val userObject = userObject ?: return
        if (userObject.onService && userObject.userActionType == UserActionType.OFFICE)
            userRepository.sendEndOfficeRequest(userObject.id, ::onRequestSent)
        else
            view.showConfigureOfficeDialog { time, reasons ->
                userRepository.sendOfficeRequest(userObject.id, time, reasons, ::onRequestSent)
            }
    }

    override fun onExchangeButtonClick() {
        val userObject = userObject ?: return
        if (userObject.onService && userObject.userActionType == UserActionType.EXCHANGE)
            userRepository.sendEndExchangeRequest(userObject.id, ::onRequestSent)
        else
            view.showConfigureOfficeDialog { time, reasons ->
                userRepository.sendExchangeRequest(userObject.id, time, reasons, ::onRequestSent)
            }
    }

    private fun onRequestSent(success: Boolean) {
        if (!success) view.showErrorMessage("Не удалось выполнить запрос")
    }

    /**
     * An accepted start or end changes the user's object on the server, so its list is asked for
     * again; the answer resets the buttons and the countdown.
     */
    private fun onActionResponse(success: Boolean) {
        if (success) userRepository.sendObjectsListRequest(::onRequestSent)
        else view.showErrorMessage("Сервер отклонил запрос")
    }

    override fun onLunchResponse(success: Boolean) {
        if (success) preferences.lastLunchTime = System.currentTimeMillis()
        onActionResponse(success)
    }

    override fun onLunchEndResponse(success: Boolean) = onActionResponse(success)

    override fun onOfficeResponse(success: Boolean) = onActionResponse(success)

    override fun onOfficeEndResponse(success: Boolean) = onActionResponse(success)

    override fun onExchangeResponse(success: Boolean) = onActionResponse(success)

    override fun onExchangeEndResponse(success: Boolean) = onActionResponse(success)

    override fun onServiceTimeReceived(time: Int) {
        // Seconds are converted to milliseconds for the view timer.
        view.startCountDownTimer(time * 1000L)
    }

    override fun onCountDownTick(timeLeftInMilliseconds: Long) {
        // 3 725 000 ms shows as 01:02:05.
        val totalSeconds = timeLeftInMilliseconds / 1000
        view.setTimeLeft(String.format("%02d:%02d:%02d", totalSeconds / 3600, totalSeconds % 3600 / 60, totalSeconds % 60))
    }

    override fun onCountDownFinish() {
        view.stopCountDownTimer()
        userRepository.sendObjectsListRequest {}
    }

    override fun saveAppVersion() {
        preferences.lastUsedVersion = version
    }

    /**
     * Forgets the password, so the next start asks for a login, and this user's data, stops the
     * protocol, then returns to the login screen.
     */
    override fun prepareToLogout() {
        thread {
            protocol.stop()
            preferences.password = null
            database.clearAllTables()
            view.openLoginScreen()
        }
    }

    override fun onConnectionEstablished() {
        view.setConnectionStatus("Соединение установлено")
        userRepository.sendObjectsListRequest {}
        userRepository.sendResultOptionsRequest {}
        userRepository.sendRemarksOptionsRequest {}
    }

    override fun onConnectionLost() {
        view.setConnectionStatus("Ожидание соединения")
    }

    override fun onDestroy() {
        protocol.unsubscribe(this)
        userRepository.onDestroy()
    }
}
