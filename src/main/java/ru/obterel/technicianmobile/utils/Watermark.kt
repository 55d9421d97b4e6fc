/*
 * Holds one watermark label for BitmapProcessor: text, two colours and the baseline start point.
 */
package ru.obterel.technicianmobile.utils

import android.graphics.Point
import androidx.annotation.ColorInt

data class Watermark(
    val text: String,
    @ColorInt val backgroundColor: Int,
    @ColorInt val foregroundColor: Int,
    val location: Point
)
