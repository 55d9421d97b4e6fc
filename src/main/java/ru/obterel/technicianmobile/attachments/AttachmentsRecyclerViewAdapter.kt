/*
 * Binds the (image path, description) pairs to AttachmentViewHolder rows, one row per pair. Every
 * row view gets the same click listener supplied by the activity.
 */
package ru.obterel.technicianmobile.attachments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ru.obterel.technicianmobile.R

class AttachmentsRecyclerViewAdapter(
    private val context: Context,
    private val images: List<Pair<String, String>>
) : RecyclerView.Adapter<AttachmentViewHolder>() {

    /**
     * Must be set through setOnClickListener before the first row is created; otherwise
     * onCreateViewHolder fails on the uninitialized lateinit.
     */
    private lateinit var onClickListener: (View) -> Unit

    fun setOnClickListener(listener: (View) -> Unit) {
        onClickListener = listener
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AttachmentViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.image_item_view, viewGroup, false)
        itemView.setOnClickListener(onClickListener)
        return AttachmentViewHolder(context, itemView)
    }

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        // A null or blank description is shown as a fixed placeholder text.
        val description = if (images[position].second.isNullOrBlank())
            { "Описание отсутствует" } else images[position].second
        holder.imagePath = images[position].first
        holder.description = description
    }

    override fun getItemCount() = images.size

}
