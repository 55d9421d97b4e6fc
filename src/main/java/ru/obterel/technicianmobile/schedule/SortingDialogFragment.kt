/*
 * Shows a dialog of three radio buttons preset to the current sorting and reports the chosen one
 * on OK through the callback set by onSubmit. The sorting lives in the fragment arguments, the
 * buttons are bound in onCreateDialog, and cancelling reports nothing.
 */
package ru.obterel.technicianmobile.schedule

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
   * Only this constructor fills the arguments; a fragment built with the empty one throws from
   * requireArguments when sorting is read.
   */
  constructor(sorting: Sorting) : this() {
    arguments = Bundle().apply { putSerializable("sorting", sorting) }
  }

  // Kept in the arguments, so a dialog the fragment manager restores still has it.
  private val sorting get() = requireArguments().getSerializable("sorting") as Sorting
  /**
   * Held only in memory, so it is not restored with the fragment.
   */
  private var listener: ((Sorting) -> Unit)? = null
  private lateinit var byNameRadioButton: RadioButton
  private lateinit var byAddressRadioButton: RadioButton
  private lateinit var byDateRadioButton: RadioButton

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A restored dialog has lost the listener its choice is reported to, so it is closed.
    if (savedInstanceState != null && listener == null) dismiss()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = AlertDialog.Builder(activity)
    val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = inflater.inflate(R.layout.fragment_sorting_dialog, null)

    byNameRadioButton = view.findViewById(R.id.byNameRadioButton)
    byAddressRadioButton = view.findViewById(R.id.byAddressRadioButton)
    byDateRadioButton = view.findViewById(R.id.byDateRadioButton)

    byNameRadioButton.isChecked = sorting == Sorting.BY_NAME
    byAddressRadioButton.isChecked = sorting == Sorting.BY_ADDRESS
    byDateRadioButton.isChecked = sorting == Sorting.BY_DATE

    return builder
      .setView(view)
      .setPositiveButton("ОК") { _, _ ->
        listener?.invoke(
          when {
            // Checked in name, address, date order; if no button is checked, address is reported.
            byNameRadioButton.isChecked -> Sorting.BY_NAME
            byAddressRadioButton.isChecked -> Sorting.BY_ADDRESS
            byDateRadioButton.isChecked -> Sorting.BY_DATE
            else -> Sorting.BY_ADDRESS
          }
        )
      }
      .setNegativeButton("Отмена", null)
      .create()
  }

  /**
   * Must be called before OK is pressed, or the choice is dropped.
   */
  fun onSubmit(listener: (Sorting) -> Unit) {
    this.listener = listener
  }
}
