/*
 * Asks for a free-text reason in an AlertDialog and passes it to the callback set through onSubmit
 * when OK is pressed; Cancel only closes the dialog. OK starts disabled in onStart, and the text
 * watcher turns it on only while the text is not blank. The listener is kept only in a field and
 * is not saved with the fragment state, so onSubmit must be called on every new instance.
 */
package ru.obterel.technicianmobile.task

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import com.google.android.material.textfield.TextInputEditText
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.utils.setOnTextChanged
import androidx.fragment.app.DialogFragment

class ReasonDialogFragment : DialogFragment() {
    private var listener: ((String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created dialog has lost the listener set through onSubmit, so its OK would do nothing.
        if (savedInstanceState != null && listener == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.fragment_reason_dialog, null)
        val reasonTextView = view.findViewById<TextInputEditText>(R.id.reasonTextView)

        // The positive button is enabled only while the reason is not blank
        reasonTextView.setOnTextChanged { s ->
            (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.let {
                // Example: "   " is blank and keeps OK disabled, while "a" enables it.
                it.isEnabled = !(s == null || s.isBlank())
            } ?: run {
                if (dialog is AlertDialog) (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                    !(s == null || s.isBlank())
            }
        }

        return builder.setView(view)
            .setPositiveButton("ОК") { _, _ ->
                listener?.let {
                    // The text is passed exactly as typed, with no trimming.
                    it(reasonTextView.text.toString())
                }
            }
            .setNegativeButton("Отмена", null)
            .create()
    }

    override fun onStart() {
        // super.onStart shows the dialog, and only after that can getButton find the OK button to
        // disable it.
        super.onStart()
        (dialog as? AlertDialog)?.getButton(Dialog.BUTTON_POSITIVE)?.isEnabled = false
    }

    fun onSubmit(listener: (String) -> Unit) {
        this.listener = listener
    }
}
