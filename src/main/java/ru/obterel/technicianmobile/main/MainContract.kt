package ru.obterel.technicianmobile.main

import ru.obterel.rubegprotocol.watchers.ConnectionWatcher
import ru.obterel.technicianmobile.common.Destroyable
import ru.obterel.technicianmobile.common.ErrorReporting

interface MainContract {
    interface View : ErrorReporting {
        // Действия с кнопками.
        fun setOfficeButtonLabel(label: String)
        fun setExchangeButtonLabel(label: String)
        fun setLunchButtonLabel(label: String)
        fun setOfficeButtonEnabled(state: Boolean)
        fun setExchangeButtonEnabled(state: Boolean)
        fun setLunchButtonEnabled(state: Boolean)

        /**
         * The listener receives both the time and the reasons chosen in the dialog.
         */
        fun showConfigureOfficeDialog(listener: (time: Int, reasons: String) -> Unit)

        // Успешное окончание процесса выхода.
        fun openLoginScreen()

        // Действия с заголовком.
        fun setTitle(title: String)
        fun setConnectionStatus(status: String)

        // Действия с WhatIsNew.
        fun setWhatIsNewTitle(title: String)
        fun setWhatIsNewContent(content: String)
        fun hideWhatIsNewTip(animated: Boolean)

        // Работа c таймером.
        fun startCountDownTimer(startInMilliseconds: Long)
        /**
         * Takes ready-to-show text, while the countdown itself is counted in milliseconds, as in
         * startCountDownTimer.
         */
        fun setTimeLeft(timeLeft: String)
        fun stopCountDownTimer()
    }

    /**
     * Also a ConnectionWatcher and Destroyable, so connection changes are delivered to the
     * presenter itself and it has its own teardown.
     */
    interface Presenter : ConnectionWatcher, Destroyable {
        fun init()

        // Таймер.
        fun onCountDownTick(timeLeftInMilliseconds: Long)
        fun onCountDownFinish()

        // Прочее.
        fun saveAppVersion() // Сохранить текущую версию приложения.
        fun onOfficeButtonClick()
        fun onExchangeButtonClick()
        fun onLunchButtonClick()

        fun prepareToLogout() // Действия при ожидании окончания процесса выхода.
    }
}
