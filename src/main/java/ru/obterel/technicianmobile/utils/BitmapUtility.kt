/*
 * Builds a BitmapProcessor, lets the lambda configure it, and returns the processed copy of the
 * source.
 */
package ru.obterel.technicianmobile.utils

import android.graphics.Bitmap

fun processBitmap(source: Bitmap, action: BitmapProcessor.() -> Unit): Bitmap {
    val processor = BitmapProcessor()
    action(processor)
    return processor.process(source)
}
