/*
 * Runs the screen for one facility. It reads a Facility and Credentials from the launching intent,
 * builds a pager with events and equipment tabs plus floating action buttons, and implements
 * ObjectContract.View for a presenter. Kodein's factory creates that presenter on a background
 * thread in every onStart, and onStop destroys it. User actions go to the presenter, which answers
 * through the View methods; most of these post their work with runOnUiThread because they may be
 * called from other threads. Taking photos runs through a permission check, the Matisse picker,
 * onActivityResult, a description dialog, and finally UploadService with an upload progress
 * dialog.
 */
package ru.obterel.technicianmobile.facility

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.github.clans.fab.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy

import kotlin.concurrent.thread

import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.factory3

import ru.obterel.technicianmobile.DownloadService
import ru.obterel.technicianmobile.Glide4Engine
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.ReminderService
import ru.obterel.technicianmobile.ResponsibleListActivity
import ru.obterel.technicianmobile.UploadService
import ru.obterel.technicianmobile.attachments.AttachmentsActivity
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Equipment
import ru.obterel.technicianmobile.models.Event
import ru.obterel.technicianmobile.models.Facility
import ru.obterel.technicianmobile.models.Responsible
import ru.obterel.technicianmobile.models.ServiceType

/**
 * Request code given to Matisse.forResult and matched in onActivityResult to recognise the
 * picker's result.
 */
const val PHOTO_REQUEST_CODE = 63524

/**
 * In milliseconds: 5 × 60 × 1000 = 300000. setReminder subtracts it from the remaining time.
 */
const val REMINDER_TIME_INTERVAL: Long = 5 * 60 * 1000 //5 минут

class ObjectActivity: AppCompatActivity(), ObjectContract.View, KodeinAware {

    /**
     * factory3 in onStart resolves the presenter from this container.
     */
    override val kodein by closestKodein()

    private lateinit var facility: Facility
    private lateinit var credentials: Credentials
    /**
     * Stays null until onCreateOptionsMenu runs.
     */
    private var actionMenu: Menu? = null

    private lateinit var adapter: ContentPagerAdapter
    /**
     * At most one timer runs: startCountDownTimer cancels the previous one before replacing it,
     * and onStop cancels the current one.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Assigned on the background thread started in onStart, so it is usable only after that thread
     * has run.
     */
    internal lateinit var presenter: ObjectContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_object)
        // The extras "object" and "credentials" must hold a Facility and a Credentials; a missing
        // extra yields null and the non-null cast throws.
        facility = intent.getSerializableExtra("object") as Facility
        credentials = intent.getSerializableExtra("credentials") as Credentials
        val toolbar = findViewById<Toolbar>(R.id.mainToolbar)
        setSupportActionBar(toolbar)
        adapter = ContentPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.contentPager).adapter = adapter
        // The tabs take their count and titles from the pager's adapter, so the adapter is set on
        // the pager first.
        findViewById<TabLayout>(R.id.contentTabLayout).setupWithViewPager(findViewById(R.id.contentPager))
        // A swipe on either tab reaches the presenter through onEventsRefresh or
        // onEquipmentRefresh.
        adapter.eventsFragment.setOnRefreshListener(::onEventsRefresh)
        adapter.equipmentFragment.setOnRefreshListener(::onEquipmentRefresh)
        findViewById<FloatingActionButton>(R.id.showTaskButton).setOnClickListener(::onShowTaskButtonClick)
        findViewById<FloatingActionButton>(R.id.makePhotoButton).setOnClickListener(::onMakePhotoButtonClick)
        findViewById<FloatingActionButton>(R.id.prolongServiceButton).setOnClickListener(::onProlongServiceButtonClick)
        findViewById<FloatingActionButton>(R.id.cancelServiceButton).setOnClickListener(::onCancelServiceButtonClick)
    }

    override fun onStart() {
        super.onStart()

        // The presenter is built off the main thread; the View methods it calls back use
        // runOnUiThread for their UI work.
        thread {
            val factory by factory3<ObjectContract.View, Facility, Credentials, ObjectContract.Presenter>()
            presenter = factory(this, facility, credentials)

            // If a fragment's view already exists, for example when the activity starts again
            // after onStop, refreshing begins at once. Otherwise the hooks set below load the list
            // when the view appears.
            if (isEventsFragmentViewCreated) {
                presenter.startEventsRefreshing()
            }
            if (isEquipmentFragmentViewCreated) {
                presenter.startEquipmentRefreshing()
            }
            // The hooks are reassigned on each onStart so they point at the newest presenter
            // rather than the one destroyed in onStop.
            adapter.eventsFragment.onViewCreated = presenter::loadEventsList
            adapter.equipmentFragment.onViewCreated = presenter::loadEquipmentList

            // init runs last, after the refresh calls and the hooks are in place.
            presenter.init()
        }
    }

    override fun onStop() {
        super.onStop()
        // A new presenter is made on every onStart, so the old one is released here together with
        // the timer.
        presenter.onDestroy()
        countDownTimer?.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.task_menu, menu)
        // Kept so the menu stays reachable after creation.
        actionMenu = menu
        return true
    }

    /**
     * The three menu entries are forwarded to the presenter. Every item, these included, then also
     * goes to the superclass, whose result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.maps -> {
                presenter.onShowMapsButtonClick()
            }
            R.id.photos -> {
                presenter.onShowPhotoButtonClick()
            }
            R.id.responsible -> {
                presenter.onShowResponsibleListButtonClick()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    internal fun onEventsRefresh() {
        presenter.startEventsRefreshing()
    }

    internal fun onEquipmentRefresh() {
        presenter.startEquipmentRefreshing()
    }

    override fun setReminder(objectId: String, objectName: String, time: Long) {
        // remind five minutes before the time runs out
        val reminderTime = System.currentTimeMillis() + time - REMINDER_TIME_INTERVAL
        // With 30 minutes left (time = 1800000), the alarm fires 25 minutes from now. With 5
        // minutes or less left, the reminder time is already past and nothing is scheduled.
        if (reminderTime < System.currentTimeMillis()) return

        // The object id doubles as the PendingIntent request code; any non-numeric id maps to 0,
        // so all such objects share one slot.
        val id = objectId.toIntOrNull() ?: 0

        val intent = Intent(this, ReminderService::class.java).apply {
            putExtra("objectId", objectId)
            putExtra("objectName", objectName)
            // The absolute end time in milliseconds, not the reminder time.
            putExtra("time", System.currentTimeMillis() + time)
        }
        // The same request code and component yield the same PendingIntent, so FLAG_UPDATE_CURRENT
        // replaces the extras of an existing one.
        val pendingIntent = PendingIntent.getService(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancelling first removes any alarm already scheduled for this object, so a repeated call
        // moves the reminder instead of adding a second one.
        alarmManager.cancel(pendingIntent)
        // RTC_WAKEUP counts in wall-clock milliseconds and wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, reminderTime, pendingIntent)
    }

    override fun openResponsibleList(responsibleList: List<Responsible>) {
        val intent = Intent(this, ResponsibleListActivity::class.java)
        val bundle = Bundle().apply {
            // Copied into an ArrayList because putSerializable needs a Serializable, and the List
            // interface does not guarantee one.
            putSerializable("responsibleList", ArrayList(responsibleList))
            putString("username", credentials.username)
        }
        intent.putExtras(bundle)
        startActivity(intent)
    }

    override fun openImagesScreen(images: List<Pair<String, String>>) {
        // startActivity is posted to the UI thread because the presenter may call this from a
        // background thread.
        runOnUiThread {
            val intent = Intent(this, AttachmentsActivity::class.java)
            val bundle = Bundle().apply {
                putSerializable("images", ArrayList(images))
                putString("username", credentials.username)
            }
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }

    /**
     * The absolute path of the app's private cache directory, handed to the presenter as a String.
     */
    override fun getLocalCacheDir(): String {
        return cacheDir.absolutePath
    }

    private fun onMakePhotoButtonClick(view: View) {
        val cameraPermission: Boolean
        val storagePermission: Boolean
        // From API 23, dangerous permissions are granted at runtime, so checkSelfPermission is
        // used. Earlier versions go through the package manager check in checkPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraPermission = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            storagePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        } else {
            cameraPermission = checkPermission(android.Manifest.permission.CAMERA)
            storagePermission = checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        // The camera permission and both storage permissions are required. If any is missing, the
        // user is pointed to the app settings instead of being shown a runtime request.
        if (!(cameraPermission && storagePermission)) {
            showSettingsDialog()
        } else {
            // The picker offers images only, allows up to 4 numbered picks and includes a camera
            // entry. The capture authority must match the app's declared FileProvider. Picked
            // paths come back through onActivityResult under PHOTO_REQUEST_CODE.
            Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(4)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .capture(true)
                .captureStrategy(CaptureStrategy(true, "ru.obterel.technicianmobile.fileprovider", "."))
                .imageEngine(Glide4Engine())
                .forResult(PHOTO_REQUEST_CODE)
        }
    }

    private fun checkPermission(permission: String): Boolean {
        return packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Both buttons cancel the dialog; only the positive one then opens the app's settings page.
     */
    private fun showSettingsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Необходимы разрешения")
        builder.setMessage("Приложение запрашивает разрешения для работы с камерой и доступа к файлам. Вы можете включить эти разрешения в настройках.")
        builder.setPositiveButton("Настройки") {di, _ ->
            di.cancel()
            openSettings()
        }
        builder.setNegativeButton("Отмена") { di, _ ->
            di.cancel()
        }
        builder.show()
    }

    private fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        // Request code 101 has no branch in onActivityResult, so returning from settings does
        // nothing. Permissions are checked again on the next photo button click.
        startActivityForResult(intent, 101)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful pick is handled; other result codes and request codes fall through
        // without action.
        when (requestCode) {
            PHOTO_REQUEST_CODE -> {
                if (resultCode == RESULT_OK) {
                    val files = Matisse.obtainPathResult(data)
                    showPhotosDialog(files)
                }
            }
        }
    }

    /**
     * On submit, the photo paths, facility id, entered description, remark flag, author name and
     * credentials all go to UploadService as extras.
     */
    private fun showPhotosDialog(photos: List<String>) {
        val fragment = SendPhotosDialogFragment()
        fragment.setOnSubmitListener { description, isRemark ->
            val intent = Intent(this, UploadService::class.java)
            val bundle = Bundle().apply {
                putString("author", credentials.username)
                putStringArrayList("files", ArrayList(photos))
                putString("objectId", facility.id)
                putString("description", description)
                putBoolean("isRemark", isRemark)
                putSerializable("credentials", credentials)
            }
            intent.putExtras(bundle)
            // The presenter is told before the service starts. The upload dialog opened next
            // reports completion through onUploadingEnd, so the two calls bracket one upload.
            presenter.onUploadingStarted()
            startService(intent)
            openUploadDialog(photos)
        }
        fragment.setOnCancelListener {
            // Cancelling only logs; nothing is uploaded.
            println("Photos sending is cancelled")
        }
        fragment.show(supportFragmentManager, "sendPhotosDialogFragment")
    }

    override fun setShowTaskButtonLabel(label: String) {
        runOnUiThread {
            val button = findViewById<FloatingActionButton>(R.id.showTaskButton)
            button.setLabelText(label)
        }
    }

    private fun onShowTaskButtonClick(view: View) {
        // Does nothing while the presenter has no service metadata.
        val serviceMeta = presenter.serviceMeta ?: return
        when (serviceMeta.type) {
            // A SERVICE shows no dialog. TASK gets its own title and every other type the second
            // title, with the metadata text as the message.
            ServiceType.SERVICE -> return
            ServiceType.TASK -> "Поручение"
            else -> "Заявка"
        }.let {
            AlertDialog.Builder(this)
                .setTitle(it)
                .setMessage(serviceMeta.text)
                .setNegativeButton("Закрыть") { _, _ -> }
                .show()
        }
    }

    private fun onProlongServiceButtonClick(view: View) {
        val dialogFragment = ProlongServiceDialogFragment()
        // The dialog passes the chosen time, in seconds, directly to presenter.prolongService.
        dialogFragment.onSubmit(presenter::prolongService)
        dialogFragment.show(supportFragmentManager, "ProlongServiceDialog")
    }

    private fun onCancelServiceButtonClick(view: View) {
        presenter.onCancelServiceButtonClick()
    }

    override fun showEndServiceDialog(resultOptions: List<String>, remarkOptions: List<String>) {
        runOnUiThread {
            // let is called without a null check, so the dialog receives a null type when
            // serviceMeta or its type is null. Its submit goes to presenter.endService.
            presenter.serviceMeta?.type.let {
                EndServiceDialogFragment(it, resultOptions, remarkOptions)
                    .apply {
                        onSubmit(presenter::endService)
                        show(supportFragmentManager, "EndServiceDialog")
                    }
            }
        }
    }

    /**
     * The setters and list updates below check these flags before touching fragment views.
     */
    override val isEventsFragmentViewCreated: Boolean
        get() = adapter.eventsFragment.isViewCreated

    override val isEquipmentFragmentViewCreated: Boolean
        get() = adapter.equipmentFragment.isViewCreated

    /**
     * The getter reads the fragment directly. The setter does nothing until the fragment's view
     * exists, then posts the change to the UI thread.
     */
    override var isEventsListRefreshing: Boolean
        get() = adapter.eventsFragment.isRefreshing
        set(value) {
            if (!isEventsFragmentViewCreated) {
                return
            }
            runOnUiThread {
                adapter.eventsFragment.setRefreshing(value)
            }
        }

    override var isEquipmentListRefreshing: Boolean
        get() = adapter.equipmentFragment.isRefreshing
        set(value) {
            if (!isEquipmentFragmentViewCreated) {
                return
            }
            runOnUiThread {
                adapter.equipmentFragment.setRefreshing(value)
            }
        }

    /**
     * This String overload writes to titleTextView rather than to the window title. Like the
     * setters after it, it posts one view change to the UI thread.
     */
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

    override fun setName(name: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.objectNameTextView).text = name
        }
    }

    override fun setId(id: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.objectIdTextView).text = id
        }
    }

    override fun setINN(inn: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.innTextView).text = inn
        }
    }

    override fun setINNofExecutor(inn: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.innOfExecutorTextView).text = inn
        }
    }

    override fun setAddress(address: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.addressTextView).text = address
        }
    }

    override fun setAllocatedTime(time: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.allocatedTimeTextView).text = time
        }
    }

    override fun setTimeLeft(time: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.timeLeftTextView).text = time
        }
    }

    /**
     * GONE also removes the button from the layout, unlike a disabled button.
     */
    override fun hideShowTaskButton() {
        runOnUiThread { findViewById<FloatingActionButton>(R.id.showTaskButton)
            .visibility = View.GONE }
    }

    override fun hideMakePhotoButton() {
        runOnUiThread { findViewById<FloatingActionButton>(R.id.makePhotoButton)
            .visibility = View.GONE }
    }

    override fun hideCancelServiceButton() {
        runOnUiThread { findViewById<FloatingActionButton>(R.id.cancelServiceButton)
            .visibility = View.GONE }
    }

    override fun setMakePhotoButtonEnabled(enabled: Boolean) {
        runOnUiThread { findViewById<FloatingActionButton>(R.id.makePhotoButton)
            .isEnabled = enabled }
    }

    override fun setProlongButtonEnabled(enabled: Boolean) {
        runOnUiThread { findViewById<FloatingActionButton>(R.id.prolongServiceButton)
            .isEnabled = enabled }
    }

    override fun setCancelServiceButtonEnabled(enabled: Boolean) {
        runOnUiThread { findViewById<FloatingActionButton>(R.id.cancelServiceButton)
            .isEnabled = enabled }
    }

    override fun updateEventsList(events: List<Event>) {
        // A list that arrives before the view exists is dropped; loadEventsList, hooked in
        // onStart, loads it once the view is created.
        if (!isEventsFragmentViewCreated) {
            return
        }
        runOnUiThread {
            adapter.eventsFragment.updateEventsList(events)
        }
    }

    /**
     * Same rule as updateEventsList: a list that arrives before the equipment view exists is
     * dropped, and loadEquipmentList, hooked in onStart, loads it later.
     */
    override fun updateEquipmentList(equipmentList: List<Equipment>) {
        if (!isEquipmentFragmentViewCreated) {
            return
        }
        runOnUiThread {
            adapter.equipmentFragment.updateEquipmentList(equipmentList)
        }
    }

    /**
     * Built on the UI thread because CountDownTimer delivers its callbacks through a Handler on
     * the creating thread, which needs a Looper; a plain background thread would throw.
     */
    override fun startCountDownTimer(time: Long) {
        runOnUiThread {
            countDownTimer?.cancel()
            // Ticks every 1000 ms. With time = 65000, the first tick arrives at once with close to
            // 65000 left, then about every second, and onFinish runs when the time is up.
            countDownTimer = object : CountDownTimer(time, 1000L) {
                override fun onTick(time: Long) {
                    presenter.onCountDownTick(time)
                }

                override fun onFinish() {
                    presenter.onCountDownFinish()
                }
            }.start()
        }
    }

    /**
     * Also clears the time-left text so no stale value stays on screen.
     */
    override fun stopCountDownTimer() {
        runOnUiThread {
            countDownTimer?.cancel()
            findViewById<TextView>(R.id.timeLeftTextView).text = ""
        }
    }

    override fun openMainScreen() {
        runOnUiThread {
            // Finishing returns to whichever activity opened this screen.
            finish()
        }
    }

    override fun loadFiles(files: List<String>) {
        runOnUiThread {
            val intent = Intent(this, DownloadService::class.java)
            val bundle = Bundle().apply {
                putStringArrayList("files", ArrayList(files))
                putSerializable("credentials", credentials)
            }
            intent.putExtras(bundle)
            startService(intent)
        }
    }

    /**
     * Stopping is requested by starting the same service with the extra stop = true.
     */
    override fun stopLoadingFiles() {
        runOnUiThread {
            val intent = Intent(this, DownloadService::class.java)
            intent.putExtra("stop", true)
            startService(intent)
        }
    }

    /**
     * Not part of the View contract; called from the photo submit listener.
     */
    fun openUploadDialog(filenames: List<String>) {
        val colorPrimary = ContextCompat.getColor(this, R.color.colorAccent)
        val colorError = ContextCompat.getColor(this, R.color.colorErrorText)
        val uploadDialog = UploadDialogFragment(filenames, colorPrimary, colorError)
        // Back presses and outside taps do not close it. Its onUploadingEnd callback tells the
        // presenter the upload is over.
        uploadDialog.isCancelable = false
        uploadDialog.onUploadingEnd = { presenter.onUploadingEnd() }
        uploadDialog.show(supportFragmentManager, "uploadDialogFragment")
    }

    override fun showErrorMessage(message: String) {
        runOnUiThread {
            Toast.makeText(this@ObjectActivity, message, Toast.LENGTH_LONG).show()
        }
    }
}
