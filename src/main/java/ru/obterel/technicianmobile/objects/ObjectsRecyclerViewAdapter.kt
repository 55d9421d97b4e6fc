/*
 * Shows facilities in a RecyclerView. Each row is inflated from object_item_view and gets the
 * shared click listener. It is then filled with the facility's name and id through a write-only
 * holder.
 */
package ru.obterel.technicianmobile.objects

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.Facility

internal class ObjectsRecyclerViewAdapter(private val objects: ArrayList<Facility>)
    : RecyclerView.Adapter<ObjectsRecyclerViewAdapter.ObjectViewHolder>() {

    /**
     * Must be set through setOnClickListener before the first row is created, because
     * onCreateViewHolder reads it and an unset lateinit throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onClickListener: (View) -> Unit

    fun setOnClickListener(listener: (View) -> Unit) {
        onClickListener = listener
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType : Int): ObjectViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.object_item_view, viewGroup, false).apply {
            // All rows share one listener, which receives the clicked row view rather than a
            // position or facility.
            setOnClickListener(onClickListener)
        }
        return ObjectViewHolder(view)
    }

    /**
     * Reads the facility at the same position that getItemCount bounds, so the list must not
     * shrink without the adapter being told.
     */
    override fun onBindViewHolder(holder: ObjectViewHolder, position: Int) {
        holder.name = objects[position].name
        holder.id = objects[position].id

    }

    override fun getItemCount(): Int {
        return objects.size
    }

    internal class ObjectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
        private val idTextView: TextView = itemView.findViewById(R.id.idTextView)

        init {
            // Selecting both text views once per holder lets TextView marquee scrolling run, since
            // it only scrolls selected views.
            nameTextView.isSelected = true
            idTextView.isSelected = true
        }

        // Write-only: the getter is not supported
        var name: String
            get() { throw UnsupportedOperationException() }
            set(value) { nameTextView.text = value }

        // Write-only: the getter is not supported
        var id: String
            get() { throw UnsupportedOperationException() }
            set(value) { idTextView.text = value }
    }
}
