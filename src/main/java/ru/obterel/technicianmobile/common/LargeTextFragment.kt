/*
 * Shows a block of text in one text view. The text can be assigned before or after the view
 * exists, because it is kept in a field and written to the view whenever possible.
 */
package ru.obterel.technicianmobile.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import ru.obterel.technicianmobile.R

class LargeTextFragment : Fragment() {
    /**
     * The value is always stored in the field. The view is updated only if it has already been
     * created.
     */
    var text: String = ""
        set(value) {
            field = value
            val textView = view?.findViewById<TextView>(R.id.contentTextView)
            if (textView != null) {
                textView.text = value
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_large_text, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the stored text on each resume, which covers text that was set before
        // onCreateView ran.
        view!!.findViewById<TextView>(R.id.contentTextView).text = text
    }
}
