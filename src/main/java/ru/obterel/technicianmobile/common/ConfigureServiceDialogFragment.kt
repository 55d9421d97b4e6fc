/*
 * Lets the user pick a duration in 5-minute steps and one of three modes, then hands both to the
 * listener given to onSubmit when OK is pressed. onCreateDialog wires the picker's formatter and
 * change listener to the time label and applies the default through setToDefault. The picker and
 * radio buttons are read only inside the OK handler. The listener lives only in this instance, so
 * onSubmit must be called before the user can press OK.
 */
package ru.obterel.technicianmobile.common

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.shawnlin.numberpicker.NumberPicker
import ru.obterel.technicianmobile.R

class ConfigureServiceDialogFragment(
    private val defaultMinutes: Int = 5
) : DialogFragment() {
    /**
     * Receives the time in seconds first, then the mode index 0, 1 or 2.
     */
    private var onSubmit: ((Int, Int) -> Unit)? = null

    private lateinit var timePicker: NumberPicker
    private lateinit var timeTextView: TextView

    private lateinit var fullServiceRadioButton: RadioButton
    private lateinit var alertButtonsOKRadioButton: RadioButton
    private lateinit var checkABRadioButton: RadioButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created dialog has lost the listener set through onSubmit, so its OK would do nothing.
        if (savedInstanceState != null && onSubmit == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity as Context)
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val builderWithViews = builder.apply {
            val view = inflater.inflate(R.layout.fragment_configure_service_dialog, null)
            timePicker = view.findViewById(R.id.timePicker)
            timeTextView = view.findViewById(R.id.timeTextView)
            // The picker holds step indices, and the formatter shows each one as minutes, so index
            // 3 reads 15.
            timePicker.setFormatter { indexToMinutes(it).toString() }
            timePicker.setOnValueChangedListener { _, _, newVal ->
                val time = indexToMinutes(newVal)
                timeTextView.text = getTimeString(time)
            }
            // Must come after timePicker and timeTextView are looked up, since it writes both; it
            // sets the label itself along with the value.
            setToDefault(defaultMinutes)
            fullServiceRadioButton = view.findViewById(R.id.fullServiceRadioButton)
            alertButtonsOKRadioButton = view.findViewById(R.id.alertButtonsOKRadioButton)
            checkABRadioButton = view.findViewById(R.id.checkABRadioButton)
            setView(view).setPositiveButton(
                "ОК",
                DialogInterface.OnClickListener { _, _ ->
                    // each picker step is 5 minutes, passed on in seconds
                    val selectedTime = timePicker.value * 300
                    // fullServiceRadioButton gives 0, alertButtonsOKRadioButton 1 and
                    // checkABRadioButton 2; with none checked the mode falls back to 0.
                    val selectedMode = when {
                        fullServiceRadioButton.isChecked -> 0
                        alertButtonsOKRadioButton.isChecked -> 1
                        checkABRadioButton.isChecked -> 2
                        else -> 0
                    }
                    onSubmit?.invoke(selectedTime, selectedMode)
                }
            ).setNegativeButton("Отмена", null)
        }
        return builderWithViews.create()
    }

    fun onSubmit(listener: (Int, Int) -> Unit) {
        onSubmit = listener
    }

    /**
     * Rounds up to the next 5-minute step and never returns 0: 0 gives 1, 5 gives 1, 7 gives 2 and
     * 10 gives 2.
     */
    private fun minutesToIndex(minutes: Int): Int {
        val result = minutes / 5
        return if ((result == 0) || ((minutes % 5) != 0)) {
            result + 1
        } else {
            result
        }
    }

    private fun setToDefault(defaultMinutes: Int) {
        val index = minutesToIndex(defaultMinutes)
        val time = indexToMinutes(index)
        timePicker.value = index
        timeTextView.text = getTimeString(time)
    }

    /**
     * Shows minutes as hours:minutes with a two-digit minute part, e.g. 65 gives "1:05" and 120
     * gives "2:00".
     */
    private fun getTimeString(time: Int): String {
        val hours = time / 60
        val minutes = time % 60
        return "$hours:${if (minutes < 10) "0" else ""}$minutes"
    }

    private fun indexToMinutes(index: Int): Int {
        return index * 5
    }
}
