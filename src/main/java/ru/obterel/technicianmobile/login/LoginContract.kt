/*
 * Sets the contract between the login screen and its presenter. The view passes raw field text to
 * the presenter. The presenter validates it and reports errors back through the view's setters,
 * then drives the scrim, the background service and navigation. As an OnAuthListener the presenter
 * also receives authorization results.
 */
package ru.obterel.technicianmobile.login

import ru.obterel.technicianmobile.common.Destroyable
import ru.obterel.technicianmobile.common.ErrorReporting
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.HostPool
import ru.obterel.technicianmobile.network.auth.OnAuthListener

interface LoginContract {
    interface Presenter: Destroyable, OnAuthListener {
        fun init()
        fun submit(addressList: List<String>, portStr: String, username: String, password: String)
        /**
         * Each validator returns whether the value passed and also sets or clears the matching
         * field error on the view.
         */
        fun validateAddress(address: String?, index: Int): Boolean
        fun validatePort(portStr: String?): Boolean
        fun validateUsername(username: String?): Boolean
        fun validatePassword(password: String?): Boolean
    }

    interface View: ErrorReporting {
        fun setAddressList(addressList: List<String>)
        fun setPort(port: String)
        fun setUsername(username: String)
        fun setPassword(password: String)

        /**
         * A null error clears the message, and position is the row index in the address list.
         */
        fun setAddressTextViewError(error: String?, position: Int)
        fun setPortTextViewError(message: String?)
        fun setUsernameTextViewError(message: String?)
        fun setPasswordTextViewError(message: String?)

        fun setScrimHint(hint: String)
        fun showScrim()
        fun hideScrim()

        /**
         * Receives the validated credentials and hosts so it can start the background service.
         */
        fun startService(credentials: Credentials, hostPool: HostPool)
        fun openMainScreen(credentials: Credentials)
    }
}
