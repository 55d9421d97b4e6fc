/*
 * Shows a dialog where the user picks one of five fixed time values and types reasons, then hands
 * both to the callback registered with onSubmit when OK is pressed. onCreateDialog builds the
 * views and stores the dialog, and onResume uses that stored dialog, so it must run after
 * onCreateDialog. OK is enabled only while the reasons field holds non-blank text.
 */
package ru.obterel.technicianmobile.facility

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.NumberPicker

import androidx.fragment.app.DialogFragment

import com.google.android.material.textfield.TextInputEditText

import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.utils.setOnTextChanged

class ConfigureOfficeDialogFragment : DialogFragment() {
    private lateinit var timePicker: NumberPicker
    private lateinit var reasonsTextView: TextInputEditText
    private lateinit var dialog: AlertDialog
    /**
     * Receives the chosen value from values and the reasons text; while it is null, OK just closes
     * the dialog.
     */
    private var listener: ((Int, String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created dialog has lost the listener set through onSubmit, so its OK would do nothing.
        if (savedInstanceState != null && listener == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val mainView = inflater.inflate(R.layout.fragment_configure_office_dialog,null)

        timePicker = mainView.findViewById(R.id.timePicker)
        reasonsTextView = mainView.findViewById(R.id.reasonsTextView)
        val values = arrayOf(5, 10, 20, 30,60)
        // The blank array only sets the count; each entry becomes values[i] as text, so picker
        // index 2 shows "20".
        val displayedValues = Array(5) { "" }.mapIndexed { i, v -> values[i].toString()}
        timePicker.minValue = 0
        // The picker value is an index from 0 to 4 into values, not the time itself.
        timePicker.maxValue = values.size - 1
        timePicker.displayedValues = displayedValues.toTypedArray()

        dialog = builder
            .setView(mainView)
            .setPositiveButton(
                "ОК",
                DialogInterface.OnClickListener { _, _ ->
                    val time = values[timePicker.value]
                    val reasons = reasonsTextView.text.toString()

                    // With no listener set, nothing is reported.
                    listener?.invoke(time, reasons)
                }
            )
            .setNegativeButton(
                "Отмена",
                null
            ).create()

        return dialog
    }

    override fun onResume() {
        // DialogFragment shows its dialog in onStart, so by onResume the positive button exists
        // and getButton can return it.
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.isEnabled = false // Делаем кнопку неактивной по умолчанию

        // Отслеживаем изменения в текстовых полях
        reasonsTextView.setOnTextChanged { s ->
            // Проверяем, заполнено ли поле
            val isFilled = !(s.isNullOrBlank())
            // Включаем или отключаем кнопку в зависимости от данных
            positiveButton.isEnabled = (isFilled)
        }
        super.onResume()
    }

    // установка слушателя
    fun onSubmit(listener: (Int, String) -> Unit) {
        // Must be called before OK is pressed; a later call replaces the earlier listener.
        this.listener = listener
    }
}
