/*
 * Shows a dialog with a responsible person's name, position and three phone numbers, each phone
 * row with a button that opens the dialer. The secondary constructor puts the Responsible into the
 * fragment arguments, and it is read back on each access. onCreateDialog inflates the layout,
 * fills it through the format helpers and hides rows whose value is blank.
 */
package ru.obterel.technicianmobile.common

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.Responsible

class CallToResponsibleDialogFragment() : DialogFragment() {
    /**
     * Use this constructor when showing the dialog. With only the no-argument one, arguments stay
     * null and requireArguments throws when responsible is read.
     */
    constructor(responsible: Responsible) : this() {
        arguments = Bundle().apply { putSerializable("responsible", responsible) }
    }

    // Kept in the arguments, so a dialog the fragment manager restores still has it.
    private val responsible: Responsible
        get() = requireArguments().getSerializable("responsible") as Responsible

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity as Context)
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val builderWithViews = builder.apply {
            val view = inflater.inflate(R.layout.fragment_call_to_responsible_dialog, null)
            view.findViewById<TextView>(R.id.nameTextView).text = responsible.name
            // The text views get the formatted strings, while the click listeners below get the
            // raw stored values.
            view.findViewById<TextView>(R.id.positionTextView).text = formatPosition(responsible.position)
            view.findViewById<TextView>(R.id.homePhoneTextView).text = formatPhone(responsible.homePhone)
            view.findViewById<TextView>(R.id.workPhoneTextView).text = formatPhone(responsible.workPhone)
            view.findViewById<TextView>(R.id.mobilePhoneTextView).text = formatPhone(responsible.mobilePhone)
            // Blank values are hidden. Position hides only its text view, while each phone hides
            // its whole wrapper, so the call button disappears along with the number.
            if (responsible.position.isNullOrBlank()) {
                view.findViewById<TextView>(R.id.positionTextView).visibility = View.GONE
            }
            if (responsible.homePhone.isNullOrBlank()) {
                view.findViewById<ConstraintLayout>(R.id.homePhoneWrapperView).visibility = View.GONE
            }
            if (responsible.workPhone.isNullOrBlank()) {
                view.findViewById<ConstraintLayout>(R.id.workPhoneWrapperView).visibility = View.GONE
            }
            if (responsible.mobilePhone.isNullOrBlank()) {
                view.findViewById<ConstraintLayout>(R.id.mobilePhoneWrapperView).visibility = View.GONE
            }
            // The raw stored number, not the formatted text, is what goes into the dial URI.
            view.findViewById<ImageButton>(R.id.homePhoneButton).setOnClickListener {
                showCallDialog(responsible.homePhone)
            }
            view.findViewById<ImageButton>(R.id.workPhoneButton).setOnClickListener {
                showCallDialog(responsible.workPhone)
            }
            view.findViewById<ImageButton>(R.id.mobilePhoneButton).setOnClickListener {
                showCallDialog(responsible.mobilePhone)
            }
            // A null listener still closes the dialog, because AlertDialog buttons dismiss it by
            // default.
            setView(view).setNegativeButton("Закрыть", null)
        }
        return builderWithViews.create()
    }

    private fun showCallDialog(phoneNumber: String) {
        // ACTION_DIAL only opens the dialer with the number filled in, and the user still places
        // the call.
        val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
        activity?.startActivity(dialIntent)
    }

    private fun formatPosition(position: String): String {
        // A blank value becomes "-"; otherwise the first letter is upper-cased, e.g. "инженер"
        // becomes "Инженер".
        return if (position.isBlank()) "-" else position.capitalize()
    }

    private fun formatPhone(phone: String): String {
        return if (phone.isBlank()) "-" else tryFormatPhone(phone)
    }

    // Digit-only 10- or 11-digit numbers are shown as +7 (XXX) XXX-XX-XX
    private fun tryFormatPhone(phone: String): String = when {
        // Any non-digit character, such as a space, '+' or dash, leaves the string exactly as
        // given.
        !phone.all { it in '0'..'9' } -> phone
        // Ten digits are taken as a number without a country digit, so "4951234567" gives "+7
        // (495) 123-45-67".
        phone.length == 10 -> {
            val first = phone.substring(0, 3)
            val second = phone.substring(3, 6)
            val third = phone.substring(6, 8)
            val last = phone.substring(8)
            "+7 ($first) $second-$third-$last"
        }
        // Eleven digits drop the first digit whatever it is, so "84951234567" and "74951234567"
        // both give "+7 (495) 123-45-67".
        phone.length == 11 -> {
            val first = phone.substring(1, 4)
            val second = phone.substring(4, 7)
            val third = phone.substring(7, 9)
            val last = phone.substring(9)
            "+7 ($first) $second-$third-$last"
        }
        else -> phone
    }
}
