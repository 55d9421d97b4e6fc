/*
 * Holds one attachment row: a thumbnail that Glide loads from a file path, and a description text.
 * Both properties are write-only, because reading either one throws UnsupportedOperationException.
 */
package ru.obterel.technicianmobile.attachments

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.io.File

import ru.obterel.technicianmobile.R

class AttachmentViewHolder(
    private val context: Context,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    private val imageView: ImageView = itemView.findViewById(R.id.thumbnailImageView)
    private val descriptionView: TextView = itemView.findViewById(R.id.descriptionTextView)

    var imagePath: String
        get() { throw UnsupportedOperationException() }
        set(value) {
            // Glide shows wait_icon while loading and broken_image when the file cannot be loaded.
            val file = File(value)
            Glide.with(context)
                .load(file)
                .placeholder(R.drawable.wait_icon)
                .error(R.drawable.broken_image)
                .into(imageView)
        }

    var description: String
        get() { throw UnsupportedOperationException() }
        set(value) {
            descriptionView.text = value
        }

}
