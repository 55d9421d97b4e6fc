/*
 * Shows one task's details as a passive view whose logic lives in a presenter. The task and
 * credentials arrive as serializable intent extras in onCreate. On each start a presenter is built
 * from a Kodein factory and initialised on a background thread, then pushes text and button states
 * back through the setters. Clicks and menu items are forwarded to the presenter, some through
 * dialogs whose submit callback is a presenter method. The activity also serves the presenter's
 * platform requests: cache directory, location lookups and updates, and launching the attachment,
 * download and responsible-list screens.
 */
package ru.obterel.technicianmobile.task

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import kotlinx.android.synthetic.main.activity_task.*
import kotlin.concurrent.thread
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.factory3
import ru.obterel.technicianmobile.DownloadService
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.ResponsibleListActivity
import ru.obterel.technicianmobile.attachments.AttachmentsActivity
import ru.obterel.technicianmobile.common.ConfigureServiceDialogFragment
import ru.obterel.technicianmobile.common.ResultDialogFragment
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Responsible
import ru.obterel.technicianmobile.models.Task

class TaskActivity : AppCompatActivity(), TaskContract.View, KodeinAware {

    /**
     * Resolves the nearest Kodein container through the context chain, and the factory3 lookup in
     * onStart reads from it.
     */
    override val kodein: Kodein by closestKodein()

    /**
     * task and credentials are assigned in onCreate, which runs before onStart, so the presenter
     * factory always receives both.
     */
    private lateinit var task: Task
    private lateinit var credentials: Credentials
    /**
     * Assigned in onStart, so the click handlers and menu handler assume the activity has been
     * started.
     */
    private lateinit var presenter: TaskContract.Presenter
    /**
     * Null until onCreateOptionsMenu has run.
     */
    private var actionMenu: Menu? = null
    private lateinit var adapter: ContentPagerAdapter
    /**
     * Undo action for the listener registered by requestLocationUpdate, or null when none is
     * registered.
     */
    private var removeLocationListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task)
        setSupportActionBar(mainToolbar)
        // The casts throw if the launching intent lacks a "task" or "credentials" extra of the
        // expected type.
        task = intent.getSerializableExtra("task") as Task
        credentials = intent.getSerializableExtra("credentials") as Credentials
        adapter = ContentPagerAdapter(supportFragmentManager)

        contentPager.adapter = adapter
        contentTabLayout.setupWithViewPager(contentPager)

        rejectButton.setOnClickListener(this::onRejectButtonClick)
        confirmButton.setOnClickListener(this::onConfirmButtonClick)
        sendResultButton.setOnClickListener(this::onSendResultButtonClick)
        serviceButton.setOnClickListener(this::onServiceButtonClick)

        // Selected state lets these single-line views scroll as a marquee if the layout enables
        // ellipsize marquee.
        objectIdTextView.isSelected = true
        addressTextView.isSelected = true
        appointedTimeTextView.isSelected = true
    }

    override fun onStart() {
        super.onStart()
        // A new presenter is built on every start and initialised off the main thread. That is why
        // every view callback below posts its UI work through runOnUiThread.
        // Kodein resolves a factory taking the view, task and credentials, so each presenter is
        // bound to this activity's own task.
        val factory: (TaskContract.View, Task, Credentials) -> TaskContract.Presenter by factory3()
        presenter = factory(this, task, credentials)
        thread {
            presenter.init()
        }
    }

    override fun onStop() {
        super.onStop()
        // Location updates are unregistered before the presenter is torn down, so no location
        // callback reaches a presenter after onDestroy.
        removeLocationListener?.invoke()
        presenter.onDestroy()
    }

    override fun close() {
        // Back navigation is posted to the UI thread because the presenter may call this from its
        // worker thread, and openMainScreen does the same.
        runOnUiThread { onBackPressed() }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.task_menu, menu)
        actionMenu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.maps -> presenter.onShowMapsButtonClick()
            R.id.photos -> presenter.onShowPhotoButtonClick()
            R.id.responsible -> presenter.onShowResponsibleListButtonClick()
        }
        // The superclass result is returned even for handled items, so items such as the home
        // button still get default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun openImagesScreen(images: List<Pair<String, String>>) {
        runOnUiThread {
            val intent = Intent(this, AttachmentsActivity::class.java)
            val bundle = Bundle()
            // The list is copied into an ArrayList because putSerializable needs a Serializable
            // value.
            bundle.putSerializable("images", ArrayList(images))
            bundle.putString("username", credentials.username)
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }

    override fun getLocalCacheDir(): String {
        return cacheDir.absolutePath
    }

    /**
     * The file names and credentials go to DownloadService as a started service, so the download
     * does not depend on this activity staying open.
     */
    override fun loadFiles(files: List<String>) {
        runOnUiThread {
            val intent = Intent(this, DownloadService::class.java)
            val bundle = Bundle()
            bundle.putStringArrayList("files", ArrayList(files))
            bundle.putSerializable("credentials", credentials)
            intent.putExtras(bundle)
            startService(intent)
        }
    }

    // Returns the most accurate last known location among the enabled providers
    override fun getLastKnownLocation(): Location? {
        // Both fine and coarse permissions must be granted; otherwise null is returned and no
        // permission is requested here.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null
        }

        val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var bestLocation: Location? = null
        // getProviders(true) lists only enabled providers. Accuracy is a radius in metres, so
        // smaller wins: with GPS at 8 and network at 40, the GPS fix is kept, and on a tie the
        // earlier provider stays.
        locationManager.getProviders(true).forEach {
            val location = locationManager.getLastKnownLocation(it)
            if (bestLocation == null || location != null && location.accuracy < bestLocation!!.accuracy)
                bestLocation = location
        }
        return bestLocation
    }

    override fun requestLocationUpdate(locationListener: LocationListener) {
        val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            // A minimum time of 0 and a distance of 0 ask for every fix, and the main looper
            // delivers callbacks on the UI thread whichever thread called this.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener, Looper.getMainLooper())
            // The same listener is registered with both providers, so it receives fixes from each.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener, Looper.getMainLooper())
            // Each call overwrites this lambda, so a later removal covers only the most recently
            // registered listener.
            removeLocationListener = { locationManager.removeUpdates(locationListener) }
        }
    }

    override fun stopLocationUpdates() {
        removeLocationListener?.invoke()
        // Clearing the field makes repeated calls do nothing.
        removeLocationListener = null
    }

    override fun openResponsibleList(responsibleList: List<Responsible>) {
        val intent = Intent(this, ResponsibleListActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("responsibleList", ArrayList<Responsible>(responsibleList))
        bundle.putString("username", credentials.username)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun onRejectButtonClick(view: View?) {
        val fragment = ReasonDialogFragment()
        // The bound reference captures the presenter present at click time, and onStart replaces
        // that field with a new instance on each start.
        fragment.onSubmit(presenter::onTaskRejected)
        fragment.show(this.supportFragmentManager, "RejectTaskDialog")
    }

    private fun onConfirmButtonClick(view: View?) {
        presenter.onConfirmButtonClick()
    }

    private fun onSendResultButtonClick(view: View?) {
        val fragment = ResultDialogFragment()
        fragment.onSubmit(presenter::onResultProvided)
        fragment.show(this.supportFragmentManager, "TaskResultDialog")
    }

    private fun onServiceButtonClick(view: View?) {
        presenter.onServiceButtonClick()
    }

    /**
     * Unlike the reject and result dialogs, this one opens at the presenter's request, because the
     * service button only notifies the presenter.
     */
    override fun showServiceConfigDialog() {
        val fragment = ConfigureServiceDialogFragment()
        fragment.onSubmit(presenter::onServiceConfigProvided)
        fragment.show(this.supportFragmentManager, "TaskServiceDialog")
    }

    /**
     * This String overload comes from the view contract and writes titleTextView, not the
     * activity's window title.
     */
    override fun setTitle(title: String) {
        runOnUiThread {titleTextView.text = title }
    }

    override fun setConnectionStatus(status: String) {
        runOnUiThread { statusTextView.text = status }
    }

    override fun setObjectName(objectName: String) {
        runOnUiThread { objectNameTextView.text = objectName }
    }

    override fun setObjectId(objectId: String) {
        runOnUiThread {
            objectIdTextView.text = objectId
        }
    }

    override fun setAddress(address: String) {
        runOnUiThread {
            addressTextView.text = address
        }
    }

    override fun setAppointedTime(time: String) {
        runOnUiThread { appointedTimeTextView.text = time }
    }

    override fun setServiceType(type: String) {
        runOnUiThread { serviceTypeTextView.text = type }
    }

    override fun setInstructions(text: String) {
        // Instructions and result text go to fragments held by the pager adapter rather than to
        // views in this layout.
        runOnUiThread { adapter.instructionsFragment.text = text }
    }

    override fun setType(type: String) {
        runOnUiThread { typeTextView.text = type }
    }

    override fun setTimeLimit(limit: String) {
        runOnUiThread { timeLimitTextView.text = limit }
    }

    override fun setResult(text: String) {
        runOnUiThread { adapter.resultFragment.text = text }
    }

    /**
     * The four enable setters let the presenter gate each action by task state from any thread.
     */
    override fun setRejectButtonEnabled(enabled: Boolean) {
        runOnUiThread { rejectButton.isEnabled = enabled }
    }

    override fun setConfirmButtonEnabled(enabled: Boolean) {
        runOnUiThread { confirmButton.isEnabled = enabled }
    }

    override fun setSendResultButtonEnabled(enabled: Boolean) {
        runOnUiThread { sendResultButton.isEnabled = enabled }
    }

    override fun setServiceButtonEnabled(enabled: Boolean) {
        runOnUiThread { serviceButton.isEnabled = enabled }
    }

    override fun openMainScreen() {
        runOnUiThread { onBackPressed() }
    }

    override fun showErrorMessage(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    // Gives all action buttons the width of the widest one
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The widths are measured sizes when focus changes, which happens after layout. For
        // example, 120, 150, 90 and 130 make every button 150 pixels wide. This runs on every
        // focus change, both gained and lost.
        val requiredWidth = Math.max(
            Math.max(rejectButton.width, confirmButton.width),
            Math.max(sendResultButton.width, serviceButton.width))
        rejectButton.width = requiredWidth
        confirmButton.width = requiredWidth
        sendResultButton.width = requiredWidth
        serviceButton.width = requiredWidth
    }
}
