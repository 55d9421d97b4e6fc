/*
 * A dialog for choosing an extension of the service time in 5-minute steps. The picker shows each
 * step as minutes, a label shows the total as hours and minutes, and OK sends the total in seconds
 * to the listener set through onSubmit.
 */
package ru.obterel.technicianmobile.facility

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.shawnlin.numberpicker.NumberPicker

import ru.obterel.technicianmobile.R

class ProlongServiceDialogFragment : DialogFragment() {
    private lateinit var timePicker: NumberPicker
    private lateinit var timeTextView: TextView

    /**
     * Null until onSubmit is called; the field is not kept in saved instance state.
     */
    private var onSubmit: ((Int) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created dialog has lost the listener set through onSubmit, so its OK would do nothing.
        if (savedInstanceState != null && onSubmit == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.fragment_prolong_service_dialog, null)
        timePicker = dialogView.findViewById(R.id.timePicker)
        timeTextView = dialogView.findViewById(R.id.timeTextView)

        // Each picker step is 5 minutes, so value 3 is shown as 15.
        timePicker.setFormatter { v -> (5 * v).toString() }
        timePicker.setOnValueChangedListener { _, _, newVal ->
            run {
                // Multiplication binds before the remainder. For newVal 14, h = 14 / 12 = 1 and m
                // = 70 % 60 = 10, shown as 1:10.
                val h: Int = newVal / 12
                val m: Int = 5 * newVal % 60
                timeTextView.text = "$h:${if (m < 10) "0" else ""}$m"
            }
        }

        // OK converts steps to seconds, so 14 steps give 14 × 5 × 60 = 4200. With no listener set,
        // OK only closes the dialog.
        return builder
                .setView(dialogView)
                .setPositiveButton("ОК") { _, _ ->
                    onSubmit?.invoke(timePicker.value * 5 * 60)
                }
                .setNegativeButton("Отмена", null)
                .create()
    }

    // Receives the chosen prolongation in seconds
    fun onSubmit(listener: (Int) -> Unit) {
        onSubmit = listener
    }
}
