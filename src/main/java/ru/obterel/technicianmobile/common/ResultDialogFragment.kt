package ru.obterel.technicianmobile.common

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputEditText
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.utils.setOnTextChanged

class ResultDialogFragment: DialogFragment() {

    /**
     * With no listener set, OK just closes the dialog.
     */
    private var listener: ((String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created dialog has lost the listener set through onSubmit, so its OK would do nothing.
        if (savedInstanceState != null && listener == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val layoutInflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = layoutInflater.inflate(R.layout.fragment_result_dialog, null)
        val resultEditText = contentView.findViewById<TextInputEditText>(R.id.resultTextView)

        resultEditText.setOnTextChanged {
            val alertDialog = dialog as? AlertDialog
            // OK is enabled only while the text is non-blank.
            alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)!!.isEnabled = !it.isNullOrBlank()
        }

        return builder.setView(contentView)
            .setPositiveButton("ОК") {_, _  ->
                listener?.invoke(resultEditText.text.toString())
            }
            .setNegativeButton("Отмена", null)
        .create()
    }

    override fun onStart() {
        super.onStart()
        val alertDialog = dialog as? AlertDialog
        // AlertDialog buttons exist only once the dialog is shown, so OK is set here rather than
        // in onCreateDialog, from the text, which a return to the screen may already hold. Empty
        // input therefore cannot be submitted.
        alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)!!.isEnabled =
            !alertDialog?.findViewById<TextInputEditText>(R.id.resultTextView)?.text.isNullOrBlank()
    }

    fun onSubmit(listener: ((String) -> Unit)) {
        this.listener = listener
    }
}
