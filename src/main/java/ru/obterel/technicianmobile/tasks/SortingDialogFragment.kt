/*
 * Lets the user pick one Sorting from five radio buttons and passes the choice to the onSubmit
 * callback when OK is pressed. The current sorting comes through the secondary constructor and is
 * stored in the arguments bundle. The framework keeps that bundle when it re-creates the fragment
 * through the no-argument constructor. onCreateDialog reads it to check the matching button, and
 * on OK the first checked button in a fixed order decides the result. The listener lives only in a
 * field, so a restored instance that has none dismisses itself in onCreate.
 */
package ru.obterel.technicianmobile.tasks

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.RadioButton
import androidx.fragment.app.DialogFragment
import ru.obterel.technicianmobile.R

class SortingDialogFragment() : DialogFragment() {

    /**
     * The value goes into arguments, not a field, so it still exists when the framework re-creates
     * the fragment with the no-argument constructor.
     */
    constructor(sorting: Sorting) : this() {
        arguments = Bundle().apply { putSerializable("sorting", sorting) }
    }

    private val sorting: Sorting
        get() = requireArguments().getSerializable("sorting") as Sorting

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created dialog has lost the listener set through onSubmit, so its OK would do nothing.
        if (savedInstanceState != null && listener == null) dismiss()
    }

    /**
     * These are assigned in onCreateDialog and read again in the OK handler, which can only run
     * after that.
     */
    private lateinit var byNameRadioButton: RadioButton
    private lateinit var byAddressRadioButton: RadioButton
    private lateinit var byTimeRadioButton: RadioButton
    private lateinit var confirmedFirstRadioButton: RadioButton
    private lateinit var completeFirstRadioButton: RadioButton

    private var listener: ((Sorting) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.fragment_sorting_tasks_dialog, null)
        byNameRadioButton = view.findViewById(R.id.byNameRadioButton)
        byAddressRadioButton = view.findViewById(R.id.byAddressRadioButton)
        byTimeRadioButton = view.findViewById(R.id.byTimeRadioButton)
        confirmedFirstRadioButton = view.findViewById(R.id.confirmedFirstRadioButton)
        completeFirstRadioButton = view.findViewById(R.id.completeFirstRadioButton)
        // Because sorting holds a single value, at most one of these five assignments is true.
        byNameRadioButton.isChecked = sorting == Sorting.BY_NAME
        byAddressRadioButton.isChecked = sorting == Sorting.BY_ADDRESS
        byTimeRadioButton.isChecked = sorting == Sorting.BY_TIME
        confirmedFirstRadioButton.isChecked = sorting == Sorting.CONFIRMED_FIRST
        completeFirstRadioButton.isChecked = sorting == Sorting.COMPLETE_FIRST
        return builder.setView(view)
            .setPositiveButton("ОК") { _, _ ->
                listener?.let {
                    // The first checked button in this order wins. With none checked the result
                    // falls back to BY_ADDRESS, and with byTime checked it is BY_TIME.
                    it(when {
                        byNameRadioButton.isChecked -> Sorting.BY_NAME
                        byAddressRadioButton.isChecked -> Sorting.BY_ADDRESS
                        byTimeRadioButton.isChecked -> Sorting.BY_TIME
                        confirmedFirstRadioButton.isChecked -> Sorting.CONFIRMED_FIRST
                        completeFirstRadioButton.isChecked -> Sorting.COMPLETE_FIRST
                        else -> Sorting.BY_ADDRESS
                    })
                }
            }
            .setNegativeButton("Отмена", null)
            .create()
    }

    fun onSubmit(listener: (Sorting) -> Unit) {
        this.listener = listener
    }
}
