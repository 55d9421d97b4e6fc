/*
 * Declares the splash screen contract. The view opens the login or main screen, starts the service
 * and reports errors. The presenter is started by init and also implements OnAuthListener and
 * Destroyable.
 */
package ru.obterel.technicianmobile.splashscreen

import ru.obterel.technicianmobile.common.Destroyable
import ru.obterel.technicianmobile.common.ErrorReporting
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.HostPool
import ru.obterel.technicianmobile.network.auth.OnAuthListener

interface SplashScreenContract {

  interface View : ErrorReporting {
    fun openLoginScreen()
    fun openMainScreen(credentials: Credentials)
    fun startService(credentials: Credentials, hostPool: HostPool)
  }

  interface Presenter : OnAuthListener, Destroyable {
    fun init()
  }
}
