/*
 * Shows a list of tasks in a RecyclerView with one inflated row per task. onCreateViewHolder
 * inflates a row and attaches the shared click listener, and onBindViewHolder copies one task's
 * fields into the holder's write-only properties, which set the text views and the row background.
 * The listener must be given through setOnClickListener before the first row is created, because
 * the lateinit field is read at that point.
 */
package ru.obterel.technicianmobile.tasks

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.Task

class TasksRecyclerViewAdapter(private val tasks: ArrayList<Task>) : RecyclerView.Adapter<TasksRecyclerViewAdapter.TaskViewHolder>() {
    private lateinit var onClickListener: (View) -> Unit

    fun setOnClickListener(listener: (View) -> Unit) {
        onClickListener = listener
    }

    class TaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rootView = itemView
        private val objectNameTextView = itemView.findViewById<TextView>(R.id.objectNameTextView)
        private val objectIdTextView = itemView.findViewById<TextView>(R.id.objectIdTextView)
        private val addressTextView = itemView.findViewById<TextView>(R.id.addressTextView)
        private val appointedTimeTextView = itemView.findViewById<TextView>(R.id.appointedTimeTextView)

        init {
            // Marking the text views selected lets a marquee-ellipsized TextView scroll its
            // overflowing text.
            objectNameTextView.isSelected = true
            objectIdTextView.isSelected = true
            addressTextView.isSelected = true
            appointedTimeTextView.isSelected = true
        }

        /**
         * Setter-only property: reading it throws, writing true paints the confirmed color, and
         * writing false resets the row to white.
         */
        var confirmed: Boolean
            get() { throw UnsupportedOperationException()}
            set(value) {
                if (value) {
                    rootView.setBackgroundResource(R.color.colorConfirmed)
                } else {
                    rootView.setBackgroundColor(Color.WHITE)
                }
            }

        var performed: Boolean
            get() { throw UnsupportedOperationException()}
            set(value) {
                // Writing false leaves whatever background confirmed set, so confirmed must be
                // written first; a task with a result shows the performed color even when it is
                // also confirmed.
                if (value) {
                    rootView.setBackgroundResource(R.color.colorPerformed)
                } else {
                    // do nothing, confirmed value should be set before performed value
                    // so it will set right color to confirmed tasks
                }
            }

        var objectName: String
            get() { throw UnsupportedOperationException()}
            set(value) { objectNameTextView.text = value }

        var objectId: String
            get() { throw UnsupportedOperationException()}
            set(value) { objectIdTextView.text = value }

        var address: String
            get() { throw UnsupportedOperationException()}
            set(value) { addressTextView.text = value }

        var appointedTime: String
            get() { throw UnsupportedOperationException()}
            set(value) { appointedTimeTextView.text = value }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): TaskViewHolder {
        val taskItemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.task_item_view, viewGroup, false)
        // Every row shares the one listener, which receives only the clicked row View, not its
        // position or task.
        taskItemView.setOnClickListener(onClickListener)
        return TaskViewHolder(taskItemView)
    }

    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        // Order matters: confirmed always rewrites the background, white included for a recycled
        // row, before performed may overwrite it.
        holder.confirmed = tasks[position].confirmed
        holder.performed = !tasks[position].result.isNullOrBlank()
        holder.objectName = tasks[position].objectName
        holder.objectId = tasks[position].objectId
        holder.address = tasks[position].address
        holder.appointedTime = tasks[position].appointedTime
    }

    override fun getItemCount() = tasks.size
}
