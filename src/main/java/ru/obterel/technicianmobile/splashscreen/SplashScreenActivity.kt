/*
 * Shows the splash layout and drives a presenter that is injected through a two-argument factory,
 * rebuilt on each start and destroyed on each stop. The presenter decides the route by calling
 * back into this view: the login screen, the main screen with credentials, an error toast, or
 * starting the network service.
 */
package ru.obterel.technicianmobile.splashscreen

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.factory2
import ru.obterel.technicianmobile.NetworkService
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.login.LoginActivity
import ru.obterel.technicianmobile.main.MainActivity
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.HostPool

class SplashScreenActivity : AppCompatActivity(), SplashScreenContract.View, KodeinAware {

  /**
   * Resolved from the nearest enclosing Kodein container, which has to bind the presenter factory.
   */
  override val kodein by closestKodein()
  private lateinit var presenter: SplashScreenContract.Presenter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_splash_screen)
  }

  /**
   * A new presenter is built and started on every start, because onStop destroys the previous
   * one. The app version name is handed to it.
   */
  override fun onStart() {
    super.onStart()

    val version = packageManager.getPackageInfo(packageName, 0).versionName
    // factory2 yields a function that takes this view and the version name and returns a new
    // presenter.
    val factory: (SplashScreenContract.View, String) -> SplashScreenContract.Presenter by factory2()
    presenter = factory(this, version)
    presenter.init()
  }

  override fun onStop() {
    super.onStop()

    // The presenter is not reused after this; the next onStart builds a fresh one.
    presenter.onDestroy()
  }

  /**
   * Posted to the UI thread, so the presenter can call these view methods from any thread.
   */
  override fun showErrorMessage(message: String) {
    runOnUiThread {
      Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
  }

  override fun openLoginScreen() {
    runOnUiThread {
      startActivity(Intent(this, LoginActivity::class.java))
    }
  }

  override fun openMainScreen(credentials: Credentials) {
    runOnUiThread {
      val intent = Intent(this, MainActivity::class.java)
      val bundle = Bundle()
      bundle.putSerializable("credentials", credentials)
      intent.putExtras(bundle)
      startActivity(intent)
    }
  }

  override fun startService(credentials: Credentials, hostPool: HostPool) {
    // A service that is already running is left as it is and receives none of these values.
    if (NetworkService.isAlive()) {
      return
    }

    val intent = Intent(this, NetworkService::class.java)
    val bundle = Bundle()
    bundle.putSerializable("credentials", credentials)
    bundle.putSerializable("hostPool", hostPool)
    intent.putExtras(bundle)

    // This calls the Activity overload that takes an Intent, not this method again.
    startService(intent)
  }
}
