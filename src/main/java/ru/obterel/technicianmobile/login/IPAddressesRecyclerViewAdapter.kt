/*
 * Shows an editable list of IPv4 address rows and keeps the typed text in a backing list that the
 * caller reads through addressList. Each row's text edits are written into that list and passed to
 * the validation callback, and gaining focus also triggers validation. The callback can then show
 * errors on a row through setErrorByIndex. setValidationAction must be called before any text
 * changes or focus gains, because the callback is lateinit.
 */
package ru.obterel.technicianmobile.login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.redmadrobot.inputmask.MaskedTextChangedListener
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.utils.setOnTextChanged

class IPAddressesRecyclerViewAdapter: RecyclerView.Adapter<IPAddressesRecyclerViewAdapter.IPAddressViewHolder>() {
    /**
     * Starts with one empty string, so the list shows one blank row before any addresses are set.
     */
    private val addresses = arrayListOf("")
    /**
     * Holds the last holder bound at each row index, or null until that row is bound.
     * setErrorByIndex uses it to reach a row's view.
     */
    private val items = arrayListOf<IPAddressViewHolder?>()
    private lateinit var validate: (address: String?, position: Int) -> Unit

    fun setValidationAction(validate: (address: String?, position: Int) -> Unit) {
        this.validate = validate
    }

    fun setErrorByIndex(error: String?, position: Int) {
        // An index past the end is ignored, and so is a row that has never been bound (null
        // entry).
        if (items.size < position + 1) return
        items[position]?.setError(error)
    }

    fun setAddressList(addressList: List<String>) {
        addresses.clear()
        addresses.addAll(addressList)
        notifyDataSetChanged()
    }

    fun addItem() {
        addresses.add("")
        items.add(null)
        // The new row is last, so with 3 addresses after adding, position 2 is reported as
        // inserted.
        notifyItemInserted(addresses.size-1)
    }

    fun removeItem() {
        addresses.removeAt(addresses.size-1)
        items.removeAt(items.size-1)
        // After removal the size equals the removed index: going from 3 rows to 2 reports position
        // 2. An empty list throws here.
        notifyItemRemoved(addresses.size)
    }

    /**
     * Returns the backing list itself, so it reflects later edits.
     */
    val addressList: List<String> get() = addresses

    val count: Int get() = addresses.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IPAddressViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.ip_address_item_view, parent, false)
        return IPAddressViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: IPAddressViewHolder, position: Int) {
        // Pads with nulls so the index exists: binding position 4 with 2 entries adds 3 nulls.
        while (items.size < position + 1) items.add(null)
        items[position] = holder
        holder.setValue(addresses[position])
        // The holder's current position, as a holder rebound to another row keeps this listener
        // until it is replaced below.
        holder.setOnTextChangedListener { s ->
            val index = holder.adapterPosition
            // A holder that is not attached to a row has no position, so its text is not stored.
            if (index == RecyclerView.NO_POSITION) return@setOnTextChangedListener
            // Null text is stored as an empty string.
            addresses[index] = s?.toString() ?: ""
            validate(s?.toString(), index)
        }
        holder.setOnFocusChangedListener { _, hasFocus ->
            if (hasFocus) {
                validate(holder.getValue(), position)
            }
        }
    }

    override fun getItemCount(): Int {return addresses.size}

    class IPAddressViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val addressTextView: TextInputEditText = itemView.findViewById(R.id.addressTextView)
        private val addressTextInputLayout: TextInputLayout = itemView.findViewById(R.id.addressTextInputLayout)

        fun getValue(): String {return addressTextView.text.toString()}

        fun setValue(value: String) {
            addressTextView.setText(value)
        }

        fun setError(error: String?) {
            addressTextInputLayout.error = error
        }

        // Replaces the listener of an earlier bind; the text watcher that calls it is added once.
        private var onTextChanged: ((s: CharSequence?) -> Unit)? = null

        fun setOnTextChangedListener(listener: (s: CharSequence?) -> Unit) {
            onTextChanged = listener
        }

        /**
         * Replaces any focus listener already set on the field.
         */
        fun setOnFocusChangedListener(listener: (v: View, hasFocus: Boolean) -> Unit) {
            addressTextView.setOnFocusChangeListener { v, hasFocus ->
                listener(v, hasFocus)
            }
        }

        init {
            // Limits input to four dot-separated groups of one to three digits.
            val ipAddressListener = MaskedTextChangedListener("[099]{.}[099]{.}[099]{.}[099]", addressTextView)
            addressTextView.addTextChangedListener(ipAddressListener)
            // Forwards every change to whichever listener the latest bind installed.
            addressTextView.setOnTextChanged { onTextChanged?.invoke(it) }
            // The mask listener handles focus until setOnFocusChangedListener sets another one.
            addressTextView.onFocusChangeListener = ipAddressListener
        }
    }
}
