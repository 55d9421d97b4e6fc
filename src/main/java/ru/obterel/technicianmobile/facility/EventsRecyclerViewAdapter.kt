/*
 * Shows a list of Event objects as rows inflated from event_item_view. onBindViewHolder copies
 * each event's description, type and time into the holder. The holder's write-only properties push
 * those strings into three TextViews, which it looks up once when it is created.
 */
package ru.obterel.technicianmobile.facility

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.Event

/**
 * The adapter keeps the caller's list itself and reads its size on each getItemCount call, so a
 * change to that list shows only after the owner calls one of RecyclerView's notify methods.
 */
class EventsRecyclerViewAdapter (private val events: ArrayList<Event>) :
        RecyclerView.Adapter<EventsRecyclerViewAdapter.EventViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): EventViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the item root's layout params are resolved against it.
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.event_item_view, viewGroup, false)
        return EventViewHolder(itemView)
    }

    /**
     * The same position indexes the list three times; RecyclerView supplies it within 0 until
     * getItemCount().
     */
    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        holder.description = events[position].description
        holder.type = events[position].type
        holder.time = events[position].time
    }

    override fun getItemCount(): Int = events.size

    class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val descriptionTextView: TextView
        private val typeTextView: TextView
        private val timeTextView: TextView

        /**
         * Lookups run once per holder rather than on every bind, since RecyclerView reuses holders
         * for other positions.
         */
        init {
            descriptionTextView = itemView.findViewById(R.id.descriptionTextView)
            // A TextView scrolls a marquee only while selected; the flag is set once here and
            // survives rebinds because binding only replaces the text.
            descriptionTextView.isSelected = true

            typeTextView = itemView.findViewById(R.id.typeTextView)
            typeTextView.isSelected = true

            timeTextView = itemView.findViewById(R.id.timeTextView)
            timeTextView.isSelected = true
        }

        // Write-only: the text is only pushed into the view
        var description: String
            get() = throw UnsupportedOperationException()
            set(value) {
                descriptionTextView.text = value
            }

        var type: String
            get() = throw UnsupportedOperationException()
            set(value) {
                typeTextView.text = value
            }

        var time: String
            get() = throw UnsupportedOperationException()
            set(value) {
                timeTextView.text = value
            }
    }
}
