/*
 * Holds the views of one upload row. The adapter writes a file's label, progress, error text and
 * bar tint through the setters, and the text and progress getters read those values back from the
 * views.
 */
package ru.obterel.technicianmobile.facility

import android.content.res.ColorStateList
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.technicianmobile.R

class UploadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val filenameTextView: TextView = itemView.findViewById(R.id.filenameTextView)
    private val progressTextView: TextView = itemView.findViewById(R.id.progressTextView)
    private val progressBar: ProgressBar = itemView.findViewById(R.id.progressbar)
    private val errorTextView: TextView = itemView.findViewById(R.id.errorTextView)

    init {
        // The bar's scale runs from 0 to 100, so a progress of 45 fills 45 of 100 parts.
        progressBar.max = 100
    }

    fun getFilename(): String = filenameTextView.text.toString()

    fun setFilename(filename: String) {
        filenameTextView.text = filename
    }

    fun getProgress(): Int = progressBar.progress

    fun setProgress(progress: Int) {
        // The number is shown as plain digits beside the bar, with no unit.
        progressTextView.text = progress.toString()
        progressBar.progress = progress
    }

    fun getProgressTintColor(): Int = 0

    fun setProgressTintColor(color: Int) {
        // valueOf gives a single colour that applies in every state of the bar.
        progressBar.progressTintList = ColorStateList.valueOf(color)
    }

    fun getError(): String = errorTextView.text.toString()

    fun setError(error: String) {
        errorTextView.text = error
    }
}
