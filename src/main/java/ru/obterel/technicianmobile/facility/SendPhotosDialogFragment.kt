package ru.obterel.technicianmobile.facility

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputEditText
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.utils.setOnTextChanged

/**
 * Asks for a photo description and a remarks flag; the submit listener receives the description
 * text and the checkbox state.
 */
class SendPhotosDialogFragment : DialogFragment() {

    /**
     * Listeners live only in this instance; when none is set, the button click still closes the
     * dialog but reports nothing.
     */
    private var onSubmitListener: ((String, Boolean) -> Unit)? = null
    private var onCancelListener: (() -> Unit)? = null

    private lateinit var descriptionTextView: TextInputEditText
    private lateinit var remarksCheckBox: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created dialog has lost the listener set through setOnSubmitListener, so its OK would do nothing.
        if (savedInstanceState != null && onSubmitListener == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // Needs an attached activity: with none, the null result fails the cast to LayoutInflater.
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = inflater.inflate(R.layout.fragment_send_photos_dialog, null)

        descriptionTextView = view.findViewById(R.id.descriptionTextField)
        remarksCheckBox = view.findViewById(R.id.remarksCheckBox)

        // Sending is only allowed once a description has been entered
        descriptionTextView.setOnTextChanged {
            (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = !it.isNullOrBlank()
        }

        return builder.setView(view)
            .setPositiveButton("Отправить") {
                    dialogInterface, i -> onPositiveButtonClick(dialogInterface, i)
            }
            .setNegativeButton("Отмена") {
                    dialogInterface, i -> onNegativeButtonClick(dialogInterface, i)
            }
            .setCancelable(false)
            .create()
    }

    override fun onStart() {
        // super.onStart() shows the dialog, so its buttons exist only after this call; sending is
        // off here until a non-blank description is typed, or kept on for one typed before a
        // return to the screen.
        super.onStart()

        (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = !descriptionTextView.text.isNullOrBlank()
    }

    private fun onPositiveButtonClick(dialogInterface: DialogInterface, i: Int) {
        // The description is passed as typed, untrimmed.
        onSubmitListener?.invoke(descriptionTextView.text.toString(), remarksCheckBox.isChecked)
    }

    private fun onNegativeButtonClick(dialogInterface: DialogInterface, i: Int) {
        onCancelListener?.invoke()
    }

    fun setOnSubmitListener(listener: (String, Boolean) -> Unit) {
        onSubmitListener = listener
    }

    fun setOnCancelListener(listener: () -> Unit) {
        onCancelListener = listener
    }
}
