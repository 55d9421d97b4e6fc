/*
 * Adapts view listeners into lambdas. setOnTextChanged installs a TextWatcher that forwards the
 * whole current text after each change and ignores the before and after callbacks. Each call adds
 * another watcher, so earlier listeners keep firing. setOnFocusChanged forwards focus changes and
 * replaces any focus listener set before.
 */
package ru.obterel.technicianmobile.utils

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText

fun AutoCompleteTextView.setOnTextChanged(listener: (text: CharSequence) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) { }
        override fun onTextChanged(str: CharSequence, start: Int, before: Int, count: Int) {
            listener(str)
        }
        override fun afterTextChanged(editable: Editable?) { }
    })
}

/**
 * Same forwarding as the AutoCompleteTextView version, declared separately for the
 * TextInputEditText receiver.
 */
fun TextInputEditText.setOnTextChanged(listener: (text: CharSequence) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) { }
        override fun onTextChanged(str: CharSequence, start: Int, before: Int, count: Int) {
            listener(str)
        }
        override fun afterTextChanged(editable: Editable?) { }
    })
}

fun TextInputEditText.setOnFocusChanged(listener: (view: View, hasFocus: Boolean) -> Unit) {
    this.setOnFocusChangeListener { view, hasFocus ->
        listener(view, hasFocus)
    }
}
