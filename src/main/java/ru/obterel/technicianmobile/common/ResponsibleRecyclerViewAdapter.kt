/*
 * Shows a list of Responsible records as RecyclerView rows, each with a name, a position and three
 * phone numbers. onCreateViewHolder inflates a row, attaches the one click listener given to
 * setOnClickListener, and wraps the row in a holder. onBindViewHolder then pushes formatted text
 * into that holder's write-only properties. A blank position or phone shows as "-", and a phone
 * made only of 10 or 11 digits is rewritten into a "+7 (...)" form. setOnClickListener has to be
 * called before the first row is created.
 */
package ru.obterel.technicianmobile.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.Responsible

class ResponsibleRecyclerViewAdapter(private val responsibleList: List<Responsible>): RecyclerView.Adapter<ResponsibleRecyclerViewAdapter.ResponsibleViewHolder>() {

    /**
     * This is lateinit, so creating a row before setOnClickListener has been called throws
     * UninitializedPropertyAccessException. Every row shares this listener, which receives the
     * clicked row's View.
     */
    private lateinit var onClickListener: (View) -> Unit

    class ResponsibleViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val nameTextView: TextView
        private val positionTextView: TextView
        private val homePhoneTextView: TextView
        private val workPhoneTextView: TextView
        private val mobilePhoneTextView: TextView



        init {
            nameTextView = itemView.findViewById(R.id.nameTextView)
            positionTextView = itemView.findViewById(R.id.positionTextView)
            homePhoneTextView = itemView.findViewById(R.id.homePhoneTextView)
            workPhoneTextView = itemView.findViewById(R.id.workPhoneTextView)
            mobilePhoneTextView = itemView.findViewById(R.id.mobilePhoneTextView)

            // A TextView runs marquee scrolling only while it is selected, so these two fields
            // scroll long text if the layout sets marquee ellipsizing.
            nameTextView.isSelected = true
            positionTextView.isSelected = true
        }

        // The following properties are write-only
        var name: String
            get() = throw UnsupportedOperationException()
            set(value) {
            nameTextView.text = value
        };

        // Getter renamed so it does not clash with ViewHolder.getPosition()
        var position: String
            @JvmName("getPosition_2")
            get() = throw UnsupportedOperationException()
            set(value) {
                positionTextView.text = value
            };

        var homePhone: String
            get() = throw UnsupportedOperationException()
            set(value) {
            homePhoneTextView.text = value
        };

        var workPhone: String
            get() = throw UnsupportedOperationException()
            set(value) {
            workPhoneTextView.text = value
        };

        var mobilePhone: String
            get() = throw UnsupportedOperationException()
            set(value) {
            mobilePhoneTextView.text = value
        }
    }

    fun setOnClickListener(listener: (View) -> Unit) {
        onClickListener = listener
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ResponsibleViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.responsible_item_view, viewGroup, false)
        // The listener's current value is captured when each row is created, so a later
        // setOnClickListener call does not reach rows that already exist.
        itemView.setOnClickListener(onClickListener)
        return ResponsibleViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ResponsibleViewHolder, position: Int) {
        // position comes from RecyclerView and stays within 0 until getItemCount, so the list
        // index cannot go out of range.
        holder.name = responsibleList[position].name
        holder.position = formatPosition(responsibleList[position].position)
        holder.homePhone = formatPhone(responsibleList[position].homePhone)
        holder.workPhone = formatPhone(responsibleList[position].workPhone)
        holder.mobilePhone = formatPhone(responsibleList[position].mobilePhone)
    }

    override fun getItemCount(): Int {
        return responsibleList.size
    }

    private fun formatPosition(position: String): String {
        return when (position.isBlank()) {
            // isBlank treats whitespace-only text as empty, and capitalize changes only the first
            // character.
            true -> "-"
            else -> position.capitalize()
        }
    }

    private fun formatPhone(phone: String): String {
        return when (phone.isBlank()) {
            true -> "-"
            else -> tryFormatPhone(phone)
        }
    }

    private fun tryFormatPhone(phone: String): String {
        // The fold is true only if every character is an ASCII digit. It checks the whole string
        // without stopping early, and blank input never gets here.
        if (phone.fold(true) { result, item ->
                result && "0123456789".contains(item)
        }) {
            return when (phone.length) {
                // Ten digits are split 3-3-2-2, so "4951234567" becomes "+7 (495) 123-45-67".
                10 -> {
                    val part1 = phone.substring(0, 3)
                    val part2 = phone.substring(3, 6)
                    val part3 = phone.substring(6, 8)
                    val part4 = phone.substring(8)
                    "+7 ($part1) $part2-$part3-${part4}"
                }
                // Eleven digits lose their first digit, whatever it is, so "84951234567" also
                // becomes "+7 (495) 123-45-67".
                11 -> {
                    val part1 = phone.substring(1, 4)
                    val part2 = phone.substring(4, 7)
                    val part3 = phone.substring(7, 9)
                    val part4 = phone.substring(9)
                    "+7 ($part1) $part2-$part3-${part4}"
                }
                else -> phone
            }
        }
        else {
            // Any non-digit character, such as a leading "+" or spaces, leaves the number exactly
            // as stored.
            return phone
        }
    }
}
