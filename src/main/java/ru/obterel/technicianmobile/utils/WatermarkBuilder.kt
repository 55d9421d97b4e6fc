/*
 * Collects watermark settings through mutable fields that the addWatermark lambda may set; build()
 * copies their current values into an immutable Watermark.
 */
package ru.obterel.technicianmobile.utils

import android.graphics.Point
import androidx.annotation.ColorInt

class WatermarkBuilder {
    var text = ""
    @ColorInt var backgroundColor = 0
    @ColorInt var foregroundColor = 0xFF
    var location = Point(0, 0)

    fun build(): Watermark {
        return Watermark(text, backgroundColor, foregroundColor, location)
    }
}
