/*
 * Binds a list of schedule entries to rows in a RecyclerView. ScheduleViewHolder looks up each
 * row's text views once and offers one setter per field. onBindViewHolder fills those setters from
 * the entry at the bound position, turning the status code into a text label and the last service
 * time into a date with dots. The adapter keeps the list reference it was given, so that list's
 * contents set the item count and what each bind shows. A click listener must be set through
 * setOnClickListener before the first row is created, because every new row view receives it.
 */
package ru.obterel.technicianmobile.schedule

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat

import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.ScheduleEntry

class ScheduleRecyclerViewAdapter(private val scheduleEntries : ArrayList<ScheduleEntry>)
    : RecyclerView.Adapter<ScheduleRecyclerViewAdapter.ScheduleViewHolder>() {

    /**
     * Caches the row's text views so that each bind only sets text and does not search the view
     * tree.
     */
    class ScheduleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val objectNameTextView: TextView = itemView.findViewById(R.id.objectNameTextView)
        fun getObjectName(): String = throw UnsupportedOperationException()
        fun setObjectName(objectName: String) {
            objectNameTextView.text = objectName
        }

        private val statusTextView: TextView = itemView.findViewById(R.id.objectStatusTextView)
        fun getStatus(): String = throw UnsupportedOperationException()
        fun setStatus(status: String) {
            statusTextView.text = status
        }

        private val objectIdTextView: TextView = itemView.findViewById(R.id.objectIdTextView)
        fun getObjectId(): String = throw UnsupportedOperationException()
        fun setObjectId(objectId: String) {
            objectIdTextView.text = objectId
        }

        private val cityTextView: TextView = itemView.findViewById(R.id.cityTextView)
        fun getCity(): String = throw UnsupportedOperationException()
        fun setCity(city: String) {
            cityTextView.text = city
        }

        private val districtTextView: TextView = itemView.findViewById(R.id.districtTextView)
        fun getDistrict(): String = throw UnsupportedOperationException()
        fun setDistrict(district: String) {
            districtTextView.text = district
        }

        private val addressTextView: TextView = itemView.findViewById(R.id.addressTextView)
        fun getAddress(): String = throw UnsupportedOperationException()
        fun setAddress(address: String) {
            addressTextView.text = address
        }

        private val allocatedTimeTextView: TextView = itemView.findViewById(R.id.allocatedTimeTextView)
        fun getAllocatedTime(): String = throw UnsupportedOperationException()
        fun setAllocatedTime(allocatedTime: String) {
            allocatedTimeTextView.text = allocatedTime
        }

        private val lastServiceTextView: TextView = itemView.findViewById(R.id.lastServiceTextView)
        fun getLastService(): String = throw UnsupportedOperationException()
        fun setLastService(lastService: String) {
            lastServiceTextView.text = lastService
        }

        /**
         * TextView marquee scrolling only runs while the view is selected, so each field is
         * selected once, when the row is created.
         */
        init {
            objectNameTextView.isSelected = true
            statusTextView.isSelected = true
            objectIdTextView.isSelected = true
            cityTextView.isSelected = true
            districtTextView.isSelected = true
            addressTextView.isSelected = true
            allocatedTimeTextView.isSelected = true
            lastServiceTextView.isSelected = true
        }
    }

    /**
     * Shared by all rows, and each row view gets it only when created, so replacing the listener
     * later reaches only rows created after that.
     */
    private lateinit var onClickListener: (View) -> Unit

    fun setOnClickListener(listener: (View) -> Unit) {
        onClickListener = listener
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ScheduleViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.schedule_item_view, viewGroup, false)
        view.setOnClickListener(onClickListener)

        return ScheduleViewHolder(view)
    }

    override fun onBindViewHolder(holder: ScheduleViewHolder, position: Int) {
        holder.setObjectName(scheduleEntries[position].objectName)
        // A status code that is not an integer string, such as an empty one, becomes null and
        // shows as unknown status.
        holder.setStatus(getStatusName(scheduleEntries[position].statusCode.toIntOrNull()))
        holder.setObjectId(scheduleEntries[position].objectId)
        holder.setCity(scheduleEntries[position].city)
        holder.setDistrict(scheduleEntries[position].district)
        holder.setAddress(scheduleEntries[position].address)
        holder.setAllocatedTime(scheduleEntries[position].allocatedTime.toString())
        // A missing last service time gets a fixed placeholder; otherwise the date shows as a
        // two-digit day, a two-digit month and a four-digit year joined by dots.
        holder.setLastService(
            if (scheduleEntries[position].lastServiceTime == null)
                "Нет данных"
            else
                SimpleDateFormat("dd.MM.yyyy").format(
                    scheduleEntries[position].lastServiceTime!!
                )
        )
    }

    override fun getItemCount(): Int {
        return scheduleEntries.size
    }

    /**
     * Codes 1 and 5 to 8 share one alarm label, codes 2, 3, 4, 9 and 10 each have their own, and
     * null or any other value gets the unknown-status label.
     */
    private fun getStatusName(alarmCode: Int?) : String {
        return when(alarmCode) {
            1, 5, 6, 7, 8 -> "Тревога"
            2 -> "Неисправность"
            3 -> "Под охраной"
            4 -> "Не охраняется"
            9 -> "Не охраняется (неисправность)"
            10 -> "Под охраной (неисправность)"
            null -> "Неизвестный статус"
            else -> "Неизвестный статус"
        }
    }
}
