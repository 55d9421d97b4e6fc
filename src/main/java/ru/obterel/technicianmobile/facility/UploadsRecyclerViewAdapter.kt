/*
 * Supplies one row per file upload to a RecyclerView. When progress or an error is reported, the
 * matching FileUpload is changed in place and only that position is rebound.
 */
package ru.obterel.technicianmobile.facility

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.FileUpload

class UploadsRecyclerViewAdapter(
    var uploads: List<FileUpload>,
    private val normalTintColor: Int,
    private val errorTintColor: Int
): RecyclerView.Adapter<UploadViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UploadViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.upload_item_view, parent, false)
        return UploadViewHolder(view)
    }

    override fun onBindViewHolder(holder: UploadViewHolder, position: Int) {
        // Rows are labelled by position, not by filename, so position 0 shows Фото 1.
        holder.setFilename("Фото ${position + 1}")
        holder.setProgress(uploads[position].progress)
        holder.setError(uploads[position].error)
        // Any error that is not blank switches the bar to the error colour, while an empty or
        // whitespace-only error keeps the normal one.
        holder.setProgressTintColor(
            if (uploads[position].error.isBlank())
                normalTintColor
            else
                errorTintColor
        )
    }

    override fun getItemCount(): Int = uploads.size

    fun updateProgress(position: Int, progress: Int) {
        // A position at or beyond the end, for example 3 in a list of 3, is ignored. Negative
        // positions are not checked here, and the dialog drops index -1 before calling.
        if (uploads.size <= position)
            return

        uploads[position].progress = progress

        notifyItemChanged(position)
    }

    fun updateError(position: Int, error: String) {
        if (uploads.size <= position)
            return

        uploads[position].error = error

        notifyItemChanged(position)
    }
}
