// Stand-in for redmadrobot's MaskedTextChangedListener (com.redmadrobot:input-mask-android), which
// no registry serves. Only the members the app calls, for masks made of digit blocks and fixed
// characters such as "[099]{.}[099]{.}[099]{.}[099]": in a block "0" is a required digit and "9"
// an optional one; a "{c}" character is put between blocks once the block is full, or when typed.
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

class MaskedTextChangedListener(
    format: String,
    private val field: EditText
) : TextWatcher, View.OnFocusChangeListener {

    // Each block as its size and the fixed character that follows it (null after the last one).
    private val blocks = Regex("\\[([09]+)](\\{(.)})?").findAll(format)
        .map { Pair(it.groupValues[1].length, it.groupValues[3].firstOrNull()) }
        .toList()
    private var applying = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (applying || s == null) return
        val masked = apply(s.toString())
        if (masked != s.toString()) {
            applying = true
            field.setText(masked)
            field.setSelection(masked.length)
            applying = false
        }
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (hasFocus) afterTextChanged(field.text)
    }

    private fun apply(text: String): String {
        val result = StringBuilder()
        var i = 0
        for ((size, separator) in blocks) {
            var digits = 0
            while (i < text.length && digits < size) {
                val c = text[i]
                if (c.isDigit()) {
                    result.append(c)
                    digits++
                } else if (c == separator && digits > 0) {
                    break
                }
                i++
            }
            if (separator == null || digits == 0 || i >= text.length) break
            // A typed separator is taken in; a full block with more text after it gets one.
            if (text[i] == separator) i++
            result.append(separator)
        }
        return result.toString()
    }
}
