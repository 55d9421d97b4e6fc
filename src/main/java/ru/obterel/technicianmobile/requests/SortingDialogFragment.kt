/*
 * Dialog that lets the user pick a request sort order from four radio buttons. The current order
 * travels in the fragment arguments and decides which button starts checked. Pressing OK maps the
 * checked button back to a Sorting and passes it to the callback given through onSubmit, while
 * Cancel just closes. The callback lives only in a field, so it must be set before the dialog is
 * shown.
 */
package ru.obterel.technicianmobile.requests

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.RadioButton

import androidx.fragment.app.DialogFragment

import ru.obterel.technicianmobile.R

class SortingDialogFragment() : DialogFragment() {

    constructor(sorting: Sorting) : this() {
        // Keeping the order in the arguments lets it survive re-creation, when the framework
        // rebuilds the fragment through the no-argument constructor and restores its arguments.
        arguments = Bundle().apply { putSerializable("sorting", sorting) }
    }

    /**
     * Read from the arguments on each access; requireArguments throws if the fragment was built
     * without them.
     */
    private val sorting: Sorting
        get() = requireArguments().getSerializable("sorting") as Sorting

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created dialog has lost the listener set through onSubmit, so its OK would do nothing.
        if (savedInstanceState != null && listener == null) dismiss()
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        //TODO сделать именованные лямбды

        val builder = AlertDialog.Builder(activity)
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.fragment_sorting_requests_dialog, null)

        byNameRadioButton = view.findViewById(R.id.byNameRadioButton)
        byAddressRadioButton = view.findViewById(R.id.byAddressRadioButton)
        confirmedFirstRadioButton = view.findViewById(R.id.confirmedFirstRadioButton)
        completeFirstRadioButton = view.findViewById(R.id.completeFirstRadioButton)

        byNameRadioButton.isChecked = sorting === Sorting.BY_NAME
        byAddressRadioButton.isChecked = sorting === Sorting.BY_ADDRESS
        confirmedFirstRadioButton.isChecked = sorting === Sorting.CONFIRMED_FIRST
        completeFirstRadioButton.isChecked = sorting === Sorting.COMPLETE_FIRST

        return builder.setView(view)
            .setPositiveButton("ОК") { _, _ ->
                listener?.let {
                    // The first checked button wins; with none checked, the result falls back to
                    // BY_ADDRESS.
                    val newSort = when {
                        byNameRadioButton.isChecked -> Sorting.BY_NAME
                        byAddressRadioButton.isChecked -> Sorting.BY_ADDRESS
                        confirmedFirstRadioButton.isChecked -> Sorting.CONFIRMED_FIRST
                        completeFirstRadioButton.isChecked -> Sorting.COMPLETE_FIRST
                        else -> Sorting.BY_ADDRESS
                    }
                    it(newSort)
                }
            }.setNegativeButton("Отмена", null)
            .create()
    }


    private var listener: ((Sorting) -> Unit)? = null
    fun onSubmit(listener: (Sorting) -> Unit) {
        this.listener = listener
    }

    /**
     * Assigned in onCreateDialog and read only in the OK handler, which cannot run before the
     * dialog is created.
     */
    private lateinit var byNameRadioButton: RadioButton
    private lateinit var byAddressRadioButton: RadioButton
    private lateinit var confirmedFirstRadioButton: RadioButton
    private lateinit var completeFirstRadioButton: RadioButton

}
