/*
 * Shows a dialog that cannot be cancelled by touching outside it or pressing back. It collects a
 * result and a remark, each typed or chosen from suggestion lists, plus a "no remarks" checkbox, a
 * briefing checkbox and, for REQUEST or TASK only, a completion checkbox, and reports them to the
 * onSubmit callback when OK is pressed. The secondary constructor stores the service type and
 * option lists in the arguments, and getters read them back on each access. onCreateDialog
 * inflates and fills the views. onResume takes the positive button and attaches listeners that
 * rerun validateInput to enable or disable it.
 */
package ru.obterel.technicianmobile.facility

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox

import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.DialogFragment

import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.ServiceType
import ru.obterel.technicianmobile.utils.setOnTextChanged

class EndServiceDialogFragment() : DialogFragment() {
    /**
     * The lists are copied into new ArrayLists, which is the type putStringArrayList takes.
     */
    constructor(serviceType: ServiceType?, resultOptions: List<String>, remarkOptions: List<String>) : this() {
        arguments = Bundle().apply {
            // A null service type is stored as null and later hides the completion checkbox.
            putSerializable("serviceType", serviceType)
            putStringArrayList("resultOptions", ArrayList(resultOptions))
            putStringArrayList("remarkOptions", ArrayList(remarkOptions))
        }
    }

    // Kept in the arguments, so a dialog the fragment manager restores still has them.
    val serviceType get() = requireArguments().getSerializable("serviceType") as ServiceType?
    private val resultOptions get() = requireArguments().getStringArrayList("resultOptions")!!
    /**
     * requireArguments throws if the fragment was made with the no-argument constructor, and the
     * !! throws if a key is missing.
     */
    private val remarkOptions get() = requireArguments().getStringArrayList("remarkOptions")!!

    private lateinit var resultTextView: AutoCompleteTextView
    private lateinit var remarksTextView: AutoCompleteTextView
    private lateinit var taskEndCheckBox: CheckBox
    private lateinit var briefingCheckBox: CheckBox

    private lateinit var remarksNotProvidedCheckbox: CheckBox
    private lateinit var dialog: AlertDialog
    private lateinit var positiveButton: Button

    /**
     * Arguments, in order: result, remarksProvided, remarks, briefing, taskEnded.
     */
    private var listener: ((String, Boolean, String, Boolean, Boolean) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored dialog has lost the listener its OK reports to, so it is closed.
        if (savedInstanceState != null && listener == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        println("Result options: $resultOptions")
        println("Remark options: $remarkOptions")

        val builder = AlertDialog.Builder(activity)
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val mainView = inflater.inflate(R.layout.fragment_end_service_dialog,null)

        taskEndCheckBox = mainView.findViewById<AppCompatCheckBox>(R.id.taskEndCheckbox)
        briefingCheckBox = mainView.findViewById<AppCompatCheckBox>(R.id.briefingCheckbox)
        // Any other type, including null, takes the else branch.
        if (arrayListOf(ServiceType.REQUEST, ServiceType.TASK).contains(serviceType)) {
            taskEndCheckBox.visibility = View.VISIBLE
            // REQUEST gets the request wording and TASK the task wording.
            taskEndCheckBox.text = if (serviceType == ServiceType.REQUEST) "Заявка выполнена" else "Поручение выполнено"
        } else {
            taskEndCheckBox.visibility = View.GONE
        }

        resultTextView = mainView.findViewById<AppCompatAutoCompleteTextView>(R.id.resultTextView)
        remarksTextView = mainView.findViewById<AppCompatAutoCompleteTextView>(R.id.remarksTextView)
        remarksNotProvidedCheckbox = mainView.findViewById<AppCompatCheckBox>(R.id.remarksNotProvidedCheckbox)

        // Without an activity no adapters are set, so both fields offer no suggestions.
        activity?.let {
            resultTextView.setAdapter(ArrayAdapter(it, android.R.layout.simple_list_item_1, resultOptions))
            remarksTextView.setAdapter(ArrayAdapter(it, android.R.layout.simple_list_item_1, remarkOptions))
        }

        dialog = builder
            .setView(mainView)
            .setPositiveButton(
                "ОК",
                DialogInterface.OnClickListener { _, _ ->
                    val result = resultTextView.text.toString()
                    val remarks = remarksTextView.text.toString()
                    // Inverted from the checkbox: a checked "no remarks" box passes false.
                    val remarksProvided = !remarksNotProvidedCheckbox.isChecked
                    val taskEnded = taskEndCheckBox.isChecked
                    val briefing = briefingCheckBox.isChecked

                    // Briefing is passed before taskEnded, the reverse of the order they are read
                    // above; the completion box is read even when hidden.
                    listener?.invoke(result,remarksProvided,remarks,briefing,taskEnded)
                }
            )
            .setNegativeButton(
                "Отмена",
                null
            ).setCancelable(false).create()

        return dialog
    }

    override fun onResume() {
        // Kept in a field because validateInput sets its state.
        positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.isEnabled = false // Делаем кнопку неактивной по умолчанию

        // Any edit in either field re-checks whether OK may be enabled.
        resultTextView.setOnTextChanged{validateInput()}
        remarksTextView.setOnTextChanged { validateInput() }

        // A tap opens the full suggestion list without typing first.
        resultTextView.setOnClickListener{resultTextView.showDropDown()}
        remarksTextView.setOnClickListener{remarksTextView.showDropDown()}

        remarksNotProvidedCheckbox.setOnClickListener {
            // Checking "no remarks" disables the remarks field, but its text is still read and
            // passed on OK.
            remarksTextView.isEnabled = !remarksNotProvidedCheckbox.isChecked
            validateInput()
        }

        super.onResume()
    }

    // Универсальная функция проверки заполненности полей
    private fun validateInput() {
        // Example: result "done", blank remarks and the box unchecked keep OK disabled; checking
        // the box enables it.
        val resultFilled = resultTextView.text.toString().isNotBlank()
        val remarksFilled = remarksTextView.text.toString().isNotBlank()
        val remarksNotProvided = remarksNotProvidedCheckbox.isChecked

        // Кнопка активна, если результат заполнен и (замечание заполнено или отмечена галочка)
        positiveButton.isEnabled = resultFilled && (remarksFilled || remarksNotProvided)
    }

    // установка слушателя
    fun onSubmit(listener: (String, Boolean, String,Boolean, Boolean) -> Unit) {
        // Must be set before OK is pressed; a later call replaces the earlier listener.
        this.listener = listener
    }
}
