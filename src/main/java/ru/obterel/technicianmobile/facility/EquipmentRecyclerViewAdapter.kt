/*
 * Turns each Equipment into a row: zone, description and equipment as text, and triggered and
 * reinstalled as the colour of fixed labels. The list is shared with EquipmentFragment, and
 * getItemCount reads its size on every call, so in-place edits plus notifyDataSetChanged show up.
 * Each ServiceViewHolder finds its TextViews once. It exposes write-only properties that push
 * values straight into those views.
 */
package ru.obterel.technicianmobile.facility

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.Equipment

class EquipmentRecyclerViewAdapter(
    private val serviceWorks: ArrayList<Equipment>
) : RecyclerView.Adapter<EquipmentRecyclerViewAdapter.ServiceViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ServiceViewHolder {
        // Passing the parent with attachToRoot false gives the row correct layout params while
        // leaving attachment to RecyclerView.
        val itemView = LayoutInflater.from(
            viewGroup.context
        ).inflate(R.layout.equipment_item_view, viewGroup, false)

        return ServiceViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ServiceViewHolder, position: Int) {
        // Every field is set on each bind, so a recycled holder never keeps values from its
        // previous row.
        holder.zone = serviceWorks[position].zone
        holder.description = serviceWorks[position].description

        holder.equipment = serviceWorks[position].equipment
        holder.triggered = serviceWorks[position].triggered
        holder.reinstalled = serviceWorks[position].reinstalled
    }

    override fun getItemCount(): Int {
        return serviceWorks.size
    }

    class ServiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val zoneTextView: TextView = itemView.findViewById(R.id.zoneTextView)
        private val descriptionTextView: TextView = itemView.findViewById(R.id.descriptionTextView)
        private val equipmentTextView: TextView = itemView.findViewById(R.id.equipmentTextView)
        private val triggeredTextView: TextView = itemView.findViewById(R.id.triggeredTextView)
        private val reinstalledTextView: TextView = itemView.findViewById(R.id.reinstalledTextView)

        /**
         * Selected TextViews can run marquee scrolling when their layout enables it; only the
         * three text fields get this.
         */
        init {
            zoneTextView.isSelected = true
            descriptionTextView.isSelected = true
            equipmentTextView.isSelected = true
        }

        /**
         * Write-only: reading any of these properties throws UnsupportedOperationException, while
         * writing updates the view.
         */
        var zone: String
            get() = throw UnsupportedOperationException()
            set(value) {
                zoneTextView.text = value
            }

        var description: String
            get() = throw UnsupportedOperationException()
            set(value) {
                descriptionTextView.text = value
            }

        var equipment: String
            get() = throw UnsupportedOperationException()
            set(value) {
                equipmentTextView.text = value
            }

        /**
         * true paints the label colorAccent and false colorTextPale; the label text itself never
         * changes.
         */
        var triggered: Boolean
            get() = throw UnsupportedOperationException()
            set(value) {
                triggeredTextView.setTextColor(
                    itemView.resources.getColor(
                        if (value) R.color.colorAccent else R.color.colorTextPale
                    )
                )
            }

        /**
         * Uses the same colour rule as triggered, for its own label.
         */
        var reinstalled: Boolean
            get() = throw UnsupportedOperationException()
            set(value) {
                reinstalledTextView.setTextColor(
                    itemView.resources.getColor(
                        if (value) R.color.colorAccent else R.color.colorTextPale
                    )
                )
            }
    }
}
