/*
 * Shows a non-cancelable dialog with upload progress for a set of files, and lets the user close
 * it with Ок once the overall result arrives. The filenames and the two tint colours are stored in
 * the arguments bundle and seed the adapter's rows. EventBus events, delivered on the main thread,
 * are then matched to rows by filename. Progress events move a row's bar forward, failure events
 * set its error text, and a result event fills the result text and enables Ок, which calls
 * onUploadingEnd.
 */
package ru.obterel.technicianmobile.facility

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.FileUpload
import ru.obterel.technicianmobile.models.UploadFailure
import ru.obterel.technicianmobile.models.UploadProgress
import ru.obterel.technicianmobile.models.UploadingResult

class UploadDialogFragment() : DialogFragment() {
    /**
     * Storing the values in arguments rather than fields lets the no-argument constructor, which
     * the fragment manager uses when it re-creates the fragment, still find them.
     */
    constructor(filenames: List<String>, normalTintColor: Int, errorTintColor: Int) : this() {
        arguments = Bundle().apply {
            putStringArrayList("filenames", ArrayList(filenames))
            putInt("normalTintColor", normalTintColor)
            putInt("errorTintColor", errorTintColor)
        }
    }

    /**
     * Stays null until onCreateDialog runs, so a result event before then enables no button.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Every file starts at 0 progress with an empty error; events are matched to rows by exact
     * filename. Built from the arguments, so a dialog the fragment manager restores has them too.
     */
    private val recyclerViewAdapter by lazy {
        UploadsRecyclerViewAdapter(
            requireArguments().getStringArrayList("filenames")!!.map { FileUpload(it, 0, "") }.toMutableList(),
            requireArguments().getInt("normalTintColor"),
            requireArguments().getInt("errorTintColor")
        )
    }
    private var resultTextView: TextView? = null

    var onUploadingEnd: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(getCurrentContext())
        val inflater = getCurrentContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater

        val view = inflater.inflate(R.layout.fragment_upload_files_dialog, null)

        resultTextView = view.findViewById(R.id.resultTextView)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(getCurrentContext())
        recyclerView.adapter = recyclerViewAdapter

        val dialog = builder.setView(view)
            .setPositiveButton("Ок") { dialogInterface, i ->
                onPositiveButtonClick(dialogInterface, i)
            }
            .setCancelable(false)
            .create()
            .apply {
                // The button stays disabled until the uploading result arrives
                setOnShowListener {
                    getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                }
            }

        alertDialog = dialog
        return dialog
    }

    /**
     * Falls back to the fragment's context when there is no activity, and throws if it has
     * neither, so it must only be called while the fragment is attached.
     */
    private fun getCurrentContext(): Context = activity ?: context!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored dialog has lost the uploads' earlier progress and result, and the listener
        // its Ок reports to, so it is closed.
        if (savedInstanceState != null && onUploadingEnd == null) dismiss()

        // Events are received for the dialog's whole life, so a result posted while the app is in
        // the background still enables Ок.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the registration in onCreate. Without it, EventBus would keep the destroyed
        // fragment as a subscriber and go on delivering events to it.
        EventBus.getDefault().unregister(this)
    }

    private fun onPositiveButtonClick(dialogInterface: DialogInterface, i: Int) {
        onUploadingEnd?.invoke()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProgress(progress: UploadProgress) {
        // The first exact filename match wins, so if two rows share a filename only the first ever
        // changes. An event for an unknown file is ignored.
        val fileIndex = recyclerViewAdapter.uploads.indexOfFirst { it.filename == progress.filename }
        if (fileIndex == -1)
            return

        // Progress only moves forward. With a row at 40, an event of 30 or a repeated 40 is
        // dropped and one of 55 is applied, so late or duplicate events cannot pull the bar back.
        if (recyclerViewAdapter.uploads[fileIndex].progress >= progress.progress)
            return

        recyclerViewAdapter.updateProgress(fileIndex, progress.progress)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadFailed(failure: UploadFailure) {
        val fileIndex = recyclerViewAdapter.uploads.indexOfFirst { it.filename == failure.filename }
        if (fileIndex == -1)
            return

        // A non-blank description also switches the row's bar to the error tint when the adapter
        // rebinds it.
        recyclerViewAdapter.updateError(fileIndex, failure.description)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onResultReceived(result: UploadingResult) {
        // This handler is the only thing that enables Ок, and the dialog has no other button and
        // cannot be cancelled, so the user can close it only after a result arrives.
        resultTextView?.text = result.result
        alertDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = true
    }
}
