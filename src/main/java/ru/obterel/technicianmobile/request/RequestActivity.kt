/*
 * Shows one service request and serves as the view for a presenter that holds the logic. onCreate
 * reads the request and credentials from the launching intent, sets up the tab pager and routes
 * the three buttons to the presenter. onStart builds a fresh presenter and runs its init on a
 * background thread, and onStop tears it down. The presenter then pushes text and button states
 * back, asks for location fixes, and opens the responsible list, attachments or download service.
 * Removing the location listener goes through a stored closure, so whichever of onStop or
 * stopLocationUpdates runs first unregisters it.
 */
package ru.obterel.technicianmobile.request

import android.Manifest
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
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import kotlin.concurrent.thread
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
import ru.obterel.technicianmobile.models.Request
import ru.obterel.technicianmobile.models.Responsible

class RequestActivity : AppCompatActivity(), RequestContract.View, KodeinAware {
    override val kodein by closestKodein()

    /**
     * Assigned only in onStart, so a menu or button handler that runs before the first onStart
     * would hit an uninitialised property.
     */
    private lateinit var presenter: RequestContract.Presenter
    private lateinit var request: Request
    private lateinit var credentials: Credentials
    private lateinit var adapter: ContentPagerAdapter
    private var actionMenu: Menu? = null
    /**
     * Null until requestLocationUpdate registers with both permissions granted. It captures the
     * LocationManager and listener so removal needs neither again.
     */
    private var removeLocationListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request)

        val toolbar: Toolbar = findViewById(R.id.mainToolbar)
        setSupportActionBar(toolbar)

        // Both extras must be present and Serializable; a missing one makes the non-null cast
        // throw before any view is wired.
        request = intent.getSerializableExtra("request") as Request
        credentials = intent.getSerializableExtra("credentials") as Credentials

        adapter = ContentPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.contentPager).adapter = adapter
        // Tabs are generated from the pager adapter's pages, so the adapter must be attached on
        // the line above first.
        findViewById<TabLayout>(R.id.contentTabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.contentPager))
        findViewById<Button>(R.id.confirmButton).setOnClickListener { onConfirmButtonClick(it)}
        findViewById<Button>(R.id.sendResultButton).setOnClickListener { onSendResultButtonClick(it) }
        findViewById<Button>(R.id.serviceButton).setOnClickListener { onServiceButtonClick(it) }
        // Selection is what lets a TextView run a marquee when its layout asks for marquee
        // ellipsizing; these three fields may hold long values.
        findViewById<TextView>(R.id.objectIdTextView).isSelected = true
        findViewById<TextView>(R.id.addressTextView).isSelected = true
        findViewById<TextView>(R.id.timeTextView).isSelected = true
    }

    override fun onStart() {
        super.onStart()
        // The presenter is built by the Kodein factory on every start, and onStop destroys it. It
        // is initialised off the main thread, so every view callback below posts its UI work
        // through runOnUiThread.
        val factory: (RequestContract.View, Request, Credentials) -> RequestContract.Presenter by factory3()
        presenter = factory(this, request, credentials)
        thread {
            presenter.init()
        }
    }

    override fun onStop() {
        super.onStop()
        // The listener is unregistered before the presenter is destroyed so no fix reaches a
        // torn-down presenter. The closure is kept, so a later stopLocationUpdates invokes
        // removeUpdates again.
        removeLocationListener?.invoke()
        presenter.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.task_menu, menu)
        actionMenu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Ids not listed here do nothing locally; every selection is still handed to the
        // superclass and its answer returned.
        when(item.itemId) {
            R.id.maps -> presenter.onShowMapsButtonClick()
            R.id.photos -> presenter.onShowPhotoButtonClick()
            R.id.responsible -> presenter.onShowResponsibleListButtonClick()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Needs both fine and coarse permission, else returns null. Each enabled provider's last fix
     * is compared and the one with the smallest accuracy radius wins. For example, GPS at 5 m
     * beats network at 30 m. Null also comes back when no provider has a cached fix.
     */
    override fun getLastKnownLocation(): Location? {
        return if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
            val locationManager = (getSystemService(LOCATION_SERVICE) as LocationManager)
            var result: Location? = null
            val providers: List<String> = locationManager.getProviders(true)
            providers.forEach { provider: String ->
                val location = locationManager.getLastKnownLocation(provider)
                if (location == null) return@forEach
                else if (result == null || location.accuracy < result!!.accuracy)
                    result = location
            }
            result
        } else {
            null
        }
    }

    /**
     * The same listener is registered on GPS and network with zero minimum time and distance, so
     * every fix from either arrives on the main looper. Without both permissions nothing is
     * registered and the stored remover is left unchanged.
     */
    override fun requestLocationUpdate(locationListener: LocationListener) {
        val locationManager = (getSystemService(LOCATION_SERVICE) as LocationManager)
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                0,
                0f,
                locationListener,
                Looper.getMainLooper()
            )
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                0,
                0f,
                locationListener,
                Looper.getMainLooper()
            )
            // A single removeUpdates call detaches the listener from both providers it was
            // registered on.
            removeLocationListener = { locationManager.removeUpdates(locationListener) }
        }
    }

    override fun stopLocationUpdates() {
        removeLocationListener?.invoke()
        // Clearing the field makes a second stop, or the stop in onStop, a no-op until updates are
        // requested again.
        removeLocationListener = null
    }

    override fun openResponsibleList(responsibleList: List<Responsible>) {
        val intent = Intent(this, ResponsibleListActivity::class.java)
        val bundle = Bundle()
        // The list is copied into an ArrayList so that putSerializable receives a concrete
        // Serializable collection.
        bundle.putSerializable("responsibleList", ArrayList(responsibleList))
        bundle.putString("username", credentials.username)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    override fun openImagesScreen(images: List<Pair<String, String>>) {
        runOnUiThread {
            val intent = Intent(this, AttachmentsActivity::class.java)
            val bundle = Bundle()
            // Kotlin's Pair is Serializable, so the copied list of string pairs can travel in the
            // bundle as is.
            bundle.putSerializable("images", ArrayList(images))
            bundle.putString("username", credentials.username)
            intent.putExtras(bundle)
            startActivity(intent)
        } 
    }

    /**
     * Gives the presenter this app's cache directory as an absolute path string.
     */
    override fun getLocalCacheDir() = cacheDir.absolutePath

    /**
     * Starts DownloadService with the file names and the same credentials, so it can fetch them
     * without this activity.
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

    private fun onConfirmButtonClick(view: View) {
        presenter.onConfirmButtonClick()
    }

    private fun onSendResultButtonClick(view: View) {
        val resultDialogFragment = ResultDialogFragment()
        // The dialog keeps a bound reference to the presenter present at this moment and passes
        // the entered result to it on submit.
        resultDialogFragment.onSubmit(presenter::onResultProvided)
        resultDialogFragment.show(supportFragmentManager, "RequestResultDialog")
    }

    private fun onServiceButtonClick(view: View) {
        presenter.onServiceButtonClick()
    }

    override fun showServiceConfigDialog() {
        val serviceConfigDialogFragment = ConfigureServiceDialogFragment()
        // Submitted service settings go straight to the current presenter's handler; the tag names
        // the dialog in the fragment manager.
        serviceConfigDialogFragment.onSubmit(presenter::onServiceConfigProvided)
        serviceConfigDialogFragment.show(supportFragmentManager, "RequestServiceDialog")
    }

    override fun setTitle(title: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.titleTextView).text = title
        }
    }

    override fun setConnectionStatus(status: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.statusTextView).text = status
        }
    }

    override fun setObjectName(objectName: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.objectNameTextView).text = objectName
        }
    }

    override fun setObjectId(objectId: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.objectIdTextView).text = objectId
        }
    }

    override fun setAddress(address: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.addressTextView).text = address
        }
    }

    override fun setTime(time: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.timeTextView).text = time
        }
    }

    override fun setInstructions(text: String) {
        runOnUiThread {
            // Text goes into the adapter's fragment objects rather than into views looked up here.
            adapter.instructionsFragment.text = text
        }
    }

    override fun setResult(text: String) {
        runOnUiThread {
            adapter.resultFragment.text = text
        }
    }

    override fun setConfirmButtonEnabled(enabled: Boolean) {
        runOnUiThread {
            findViewById<Button>(R.id.confirmButton).isEnabled = enabled
        }
    }

    override fun setSendResultButtonEnabled(enabled: Boolean) {
        runOnUiThread {
            findViewById<Button>(R.id.sendResultButton).isEnabled = enabled
        }
    }

    override fun setServiceButtonEnabled(enabled: Boolean) {
        runOnUiThread {
            findViewById<Button>(R.id.serviceButton).isEnabled = enabled
        }
    }

    override fun openMainScreen() {
        runOnUiThread {
            // Back navigation finishes this activity, returning to whatever screen launched it.
            onBackPressed()
        }
    }

    override fun showErrorMessage(message: String) {
        runOnUiThread {
            Toast.makeText(this@RequestActivity, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs on both gain and loss of focus, after layout, so the buttons have real widths. All
     * three are set to the widest one. For example, widths 120, 200 and 160 all become 200. Before
     * layout every width reads 0, and nothing visible changes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val confirmButtonWidth = findViewById<Button>(R.id.confirmButton).width
        val sendResultButtonWidth = findViewById<Button>(R.id.sendResultButton).width
        val serviceButtonWidth = findViewById<Button>(R.id.serviceButton).width

        val maxWidth = maxOf(confirmButtonWidth, sendResultButtonWidth, serviceButtonWidth)
        findViewById<Button>(R.id.confirmButton).width = maxWidth
        findViewById<Button>(R.id.sendResultButton).width = maxWidth
        findViewById<Button>(R.id.serviceButton).width = maxWidth
    }
}
