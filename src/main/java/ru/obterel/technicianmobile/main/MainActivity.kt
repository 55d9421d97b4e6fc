/*
 * Hosts the main screen: a bottom navigation switches four tab fragments, and each fragment gets
 * the login credentials passed in the starting intent. A toolbar menu and a status area are driven
 * by a presenter. The activity is the view side of the contract: it forwards menu taps, timer
 * ticks and the tip's close button to the presenter, and the presenter pushes labels, enabled
 * states, status text, errors and the what's-new tip back through the setters, most of which post
 * to the UI thread. A presenter is built from an injected factory on each resume and released on
 * pause and on destroy. On creation the screen asks for any missing camera, location and storage
 * permissions, and it points the user to system settings if any is refused.
 */
package ru.obterel.technicianmobile.main

import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.content.Intent
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import io.noties.markwon.Markwon

import kotlinx.android.synthetic.main.activity_main.*

import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.factory4

import ru.obterel.technicianmobile.NetworkService
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.facility.ConfigureOfficeDialogFragment
import ru.obterel.technicianmobile.login.LoginActivity
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.objects.ObjectsFragment
import ru.obterel.technicianmobile.requests.RequestsFragment
import ru.obterel.technicianmobile.schedule.ScheduleFragment
import ru.obterel.technicianmobile.tasks.TasksFragment
import ru.obterel.technicianmobile.utils.fadeOut

/**
 *  Главная активити приложения.
 *  Содержит фрагменты объектов, графика, заявок и задач.
 */
class MainActivity : AppCompatActivity(), MainContract.View, KodeinAware {
    /**
     * Kodein container taken from the nearest enclosing context; factory4 in onResume resolves the
     * presenter from it.
     */
    override val kodein by closestKodein()
    /**
     * Reassigned on every onResume; any call into it before the first resume throws, because the
     * lateinit field is still unset.
     */
    lateinit var presenter: MainContract.Presenter

    /**
     * Set only from the "credentials" intent extra in onCreate; if the extra is missing, the field
     * stays unset and the first read, in setCredentials below, throws.
     */
    private lateinit var credentials: Credentials
    /**
     * Held after onCreateOptionsMenu; until then it is null, and the button setters below change
     * nothing.
     */
    private var actionMenu: Menu? = null
    /**
     * At most one timer runs: startCountDownTimer cancels the previous one before replacing it.
     */
    private var countDownTimer: CountDownTimer? = null

    //Создаем объекты фрагментов
    private val objectsFragment = ObjectsFragment()
    private val scheduleFragment = ScheduleFragment()
    private val requestsFragment = RequestsFragment()
    private val tasksFragment = TasksFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(mainToolbar)

        //Передаем фрагментам учетные данные из экрана авторизации
        if (intent.hasExtra("credentials")) credentials = intent.getSerializableExtra("credentials") as Credentials
        objectsFragment.setCredentials(credentials)
        scheduleFragment.setCredentials(credentials)
        requestsFragment.setCredentials(credentials)
        tasksFragment.setCredentials(credentials)

        // Every tab reuses the single fragment instance created with the activity; returning true
        // marks the tapped item as selected.
        navigationView.setOnNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.objectsItem -> openFragment(objectsFragment)
                R.id.scheduleItem -> openFragment(scheduleFragment)
                R.id.requestsItem -> openFragment(requestsFragment)
                R.id.tasksItem -> openFragment(tasksFragment)
            }
            true
        }

        // Setting the selection fires the listener above, so the objects tab opens as the first
        // fragment and nothing goes on the back stack.
        navigationView.selectedItemId = R.id.objectsItem

        closeButton.setOnClickListener(::onCloseButtonClick)

        //Запрашиваем разрешения на камеру, геолокацию и хранилище
        val permissions = arrayOf(
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // Collects only the permissions not yet granted; below API 23 they are checked through the
        // package manager, as runtime permission checks do not exist there.
        val permissionsNeeded = mutableListOf<String>()
        permissions.forEach {
            val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
            } else {
                packageManager.checkPermission(it, packageName) == PackageManager.PERMISSION_GRANTED
            }
            if (!hasPermission) {
                permissionsNeeded.add(it)
            }
        }
        // Request code 1 must match the check in onRequestPermissionsResult; when everything is
        // already granted, no request is made.
        if (permissionsNeeded.toTypedArray().isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissionsNeeded.toTypedArray(),
                1
            )
        }
    }

    override fun onResume() {
        super.onResume()

        // The version name goes to the presenter together with this view, the credentials and the
        // resources, in the factory's argument order.
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        val factory by factory4<MainContract.View, Credentials, Resources, String, MainContract.Presenter>()
        presenter = factory(this, credentials, resources, version)
        presenter.init()
    }

    override fun onPause() {
        super.onPause()
        // The next resume builds a new presenter; this one stops listening.
        presenter.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 1) {
            var grantAllPermissions = true
            // Looping to the shorter of the two arrays avoids an index error; if the request was
            // interrupted, both arrays are empty, nothing counts as denied and no dialog appears.
            // For example, CAMERA granted with READ_EXTERNAL_STORAGE denied shows the dialog.
            for (i in 0 until minOf(permissions.size, grantResults.size)) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) grantAllPermissions = false
            }
            if (!grantAllPermissions) showSettingsDialog()
        }
    }

    /**
     * Closing the what's-new tip first stores the app version through the presenter, then hides
     * the tip with animation.
     */
    private fun onCloseButtonClick(view: View) {
        presenter.saveAppVersion()
        hideWhatIsNewTip(true)
    }

    /**
     * Функция открывает фрагмент.
     */
    private fun openFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.main_container, fragment)
        // Each tab switch goes on the back stack, so Back returns to the previously shown
        // fragment. The first fragment shown does not, so Back on it leaves the screen instead of
        // emptying the container.
        if (supportFragmentManager.findFragmentById(R.id.main_container) != null) transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Shown after any requested permission is refused; the Settings button opens this app's
     * details page in system settings, and Cancel only closes the dialog.
     */
    private fun showSettingsDialog() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("Необходимы разрешения")
        alertDialog.setMessage("Приложение запрашивает разрешения для работы с геолокацией и камерой. Вы можете включить эти разрешения в настройках.")

        alertDialog.setPositiveButton("Настройки") { dialog, which ->
            dialog.cancel()
            openSettings()
        }

        alertDialog.setNegativeButton("Отмена") { dialog, _ -> dialog.cancel() }
        alertDialog.show()
    }

    private fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The "package" scheme with this app's package name points the settings screen at this
        // app.
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivityForResult(intent, 101)
    }

    /**
     * Unlike most setters, this one does not post to the UI thread, so it must be called from
     * there.
     */
    override fun setTitle(title: String) {
        titleTextView.text = title
    }

    override fun setConnectionStatus(status: String) {
        runOnUiThread {
            statusTextView.text = status
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.user_menu, menu)
        actionMenu = menu
        return true
    }

    /**
     * Each of the four items is routed to the presenter; the base class result is returned either
     * way.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.lunch -> presenter.onLunchButtonClick()
            R.id.office -> presenter.onOfficeButtonClick()
            R.id.exchange -> presenter.onExchangeButtonClick()
            R.id.logout -> presenter.prepareToLogout()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setLunchButtonEnabled(enabled: Boolean) {
        runOnUiThread {
            // The background is reset to the menu item colour on every call, whatever the enabled
            // value.
            actionMenu?.findItem(R.id.lunch)?.isEnabled = enabled
            actionMenu?.findItem(R.id.lunch)?.actionView?.setBackgroundResource(R.color.actions_menu_item_color)
        }
    }

    override fun setOfficeButtonEnabled(enabled: Boolean) {
        runOnUiThread {
            actionMenu?.findItem(R.id.office)?.isEnabled = enabled
        }
    }

    override fun setExchangeButtonEnabled(enabled: Boolean) {
        runOnUiThread {
            actionMenu?.findItem(R.id.exchange)?.isEnabled = enabled
        }
    }

    override fun setLunchButtonLabel(label: String) {
        runOnUiThread {
            actionMenu?.findItem(R.id.lunch)?.title = label
        }
    }

    override fun setOfficeButtonLabel(label: String) {
        runOnUiThread {
            actionMenu?.findItem(R.id.office)?.title = label
        }
    }

    override fun setExchangeButtonLabel(label: String) {
        runOnUiThread {
            actionMenu?.findItem(R.id.exchange)?.title = label
        }
    }

    override fun startCountDownTimer(time: Long) {
        runOnUiThread {
            countDownTimer?.cancel()
            // Ticks every 1000 ms with the remaining time; for time = 5000 the presenter gets
            // values near 5000, 4000 and so on, then onCountDownFinish.
            countDownTimer = object : CountDownTimer(time, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    presenter.onCountDownTick(millisUntilFinished)
                }

                override fun onFinish() {
                    presenter.onCountDownFinish()
                }
            }
            countDownTimer?.start()
        }
    }

    override fun stopCountDownTimer() {
        runOnUiThread {
            countDownTimer?.cancel()
            // Clearing the text removes the last remaining time shown.
            statusTimeTextView.text = ""
        }
    }

    override fun setTimeLeft(time: String) {
        runOnUiThread {
            statusTimeTextView.text = time
        }
    }

    /**
     * Must be called on the UI thread, as it shows a fragment dialog directly; the presenter's
     * listener is handed to the dialog through onSubmit.
     */
    override fun showConfigureOfficeDialog(listener: (Int, String) -> Unit) {
        val dialogFragment = ConfigureOfficeDialogFragment()
        dialogFragment.onSubmit(listener)
        dialogFragment.show(supportFragmentManager, "ConfigureOfficeDialog")
    }

    override fun openLoginScreen() {
        runOnUiThread {
            this.startActivity(Intent(this, LoginActivity::class.java))
            // Logged out, the main screen closes; its onDestroy stops the network service.
            finish()
        }
    }

    /**
     * Not wrapped in runOnUiThread; false hides the tip at once, and true fades it out with a 500
     * duration.
     */
    override fun hideWhatIsNewTip(animated: Boolean) {
        if (animated) {
            latestChangesView.fadeOut(500)
        } else {
            latestChangesView.visibility = View.GONE
        }
    }

    override fun setWhatIsNewTitle(title: String) {
        runOnUiThread {
            whatIsNewTitleTextView.text = title
        }
    }

    override fun setWhatIsNewContent(content: String) {
        // The Markwon instance is built on the calling thread; only rendering the markdown into
        // the text view is posted to the UI thread.
        val markwon = Markwon.create(this);
        runOnUiThread {
            markwon.setMarkdown(whatIsNewTextView, content)
        }
    }

    override fun showErrorMessage(message: String) {
        runOnUiThread {
            // Long toast, so errors stay visible for the longer standard duration.
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Releases the presenter built in the last onResume once more, then asks the system to stop
     * NetworkService.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
        stopService(Intent(this, NetworkService::class.java))
    }
}
