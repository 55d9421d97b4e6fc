/*
 * Shows a list of requests in a RecyclerView, one inflated item view per row. Each bind copies a
 * request's confirmed flag, completion state, object name, object id and address into write-only
 * properties of the view holder, which turn them into background colours and text. The click
 * listener is attached to each item view when it is created, so it has to be set before the list
 * is first laid out.
 */
package ru.obterel.technicianmobile.requests

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.Request

class RequestsRecyclerViewAdapter(private val requests: ArrayList<Request>) : RecyclerView.Adapter<RequestsRecyclerViewAdapter.RequestViewHolder>() {

    //TODO по возможности избавиться от инициализации
    private lateinit var onClickListener: (View) -> Unit

    /**
     * Must be called before any view holder is created; otherwise onCreateViewHolder reads the
     * uninitialized lateinit listener and throws.
     */
    fun setOnClickListener(listener: (View) -> Unit) {
        onClickListener = listener
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RequestViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.request_item_view, viewGroup, false)
        view.setOnClickListener(onClickListener)
        return RequestViewHolder(view)
    }

    override fun onBindViewHolder(holder: RequestViewHolder, position: Int) {
        // Confirmed is set before performed so that a recycled view first gets its background
        // reset to white or the confirmed colour, and a completed request then overrides it with
        // the performed colour.
        holder.confirmed = requests[position].confirmed
        holder.performed = !requests[position].result.isNullOrBlank()
        holder.objectName = requests[position].objectName
        holder.objectId = requests[position].objectId
        holder.address = requests[position].address
    }

    override fun getItemCount(): Int = requests.size

    class RequestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val rootView: View = itemView
        private val objectNameTextView: TextView = itemView.findViewById(R.id.objectNameTextView)
        private val objectIdTextView: TextView = itemView.findViewById(R.id.objectIdTextView)
        private val addressTextView: TextView = itemView.findViewById(R.id.addressTextView)

        init {
            // A TextView only runs marquee scrolling while it is selected.
            objectNameTextView.isSelected = true
            objectIdTextView.isSelected = true
            addressTextView.isSelected = true
        }

        /**
         * Write-only: reading throws, since the holder only pushes values into its views.
         */
        var confirmed: Boolean
            get() = throw UnsupportedOperationException()
            set(value) {
                if (value) {
                    rootView.setBackgroundResource(R.color.colorConfirmed)
                } else {
                    rootView.setBackgroundColor(Color.WHITE)
                }
            }

        var performed: Boolean
            get() = throw UnsupportedOperationException()
            set(value) {
                if (value)
                    rootView.setBackgroundResource(R.color.colorPerformed)
            }

        var objectName: String
            get() = throw UnsupportedOperationException()
            set(value) { objectNameTextView.text = value }

        var objectId: String
            get() = throw UnsupportedOperationException()
            set(value) { objectIdTextView.text = value }

        var address: String
            get() = throw UnsupportedOperationException()
            set(value) { addressTextView.text = value }


    }
}
