/*
 * Scales a bitmap down so its longer side fits a limit, then stamps a text label on an opaque box.
 * Callers configure the processor first through resize and addWatermark, which only store
 * settings. They then call process, which applies the scaling and then the watermark and returns
 * the resulting bitmap.
 */
package ru.obterel.technicianmobile.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

class BitmapProcessor {

    /**
     * Longest allowed side in pixels; zero or less leaves the size unchanged.
     */
    private var maxSide = 0
    private var watermark: Watermark? = null

    fun resize(maxSide: Int) { this.maxSide = maxSide }

    /**
     * Runs the lambda on a fresh builder, so a later call replaces the earlier watermark rather
     * than adding a second one.
     */
    fun addWatermark(action: WatermarkBuilder.() -> Unit) {
        val builder = WatermarkBuilder()
        action(builder)
        watermark = builder.build()
    }

    fun process(bitmap: Bitmap): Bitmap {
        var result = bitmap
        // Scaling runs before the watermark, so the label's location and 16-pixel text apply to
        // the resized image's pixels.
        if (maxSide > 0) result = resize(result, maxSide)
        watermark?.let { result = addWatermark(result, it) }
        return result
    }

    private fun resize(source: Bitmap, maxSide: Int): Bitmap {
        val max = source.width max source.height
        // A 4000x3000 source with limit 1000 gives 1000 / 4000 = 0.25 and a 1000x750 result;
        // images already within the limit keep factor 1.0 and their size.
        val kf = if (max > maxSide) maxSide.toDouble() / max else 1.0
        return Bitmap.createScaledBitmap(
            source,
            (source.width * kf).toInt(),
            (source.height * kf).toInt(),
            true
        )
    }

    private fun addWatermark(source: Bitmap, watermark: Watermark): Bitmap {
        // The label is drawn onto a new bitmap of the same size and config, with the source copied
        // in first, so the source bitmap is not drawn on.
        val bitmap = Bitmap.createBitmap(source.width, source.height, source.config)
        with(Canvas(bitmap)) {
            drawBitmap(source, 0f, 0f, null)
            val backgroundPaint = Paint().apply {
                color = watermark.backgroundColor
                // Alpha is set after color, so the box and the text are fully opaque whatever
                // alpha the colour value carries.
                alpha = 255
                isAntiAlias = true
            }
            val foregroundPaint = Paint().apply {
                color = watermark.foregroundColor
                alpha = 255
                textSize = 16f
                isAntiAlias = true
            }
            // The location is the text baseline; fontMetrics top is negative and bottom positive,
            // so the box spans the glyph height around the baseline and is widened by 5 pixels on
            // each side.
            val fm = foregroundPaint.fontMetrics
            val textTop = fm.top.toInt()
            val textBottom = fm.bottom.toInt()
            val textWidth = foregroundPaint.measureText(watermark.text).toInt()
            drawRect(
                Rect(
                    watermark.location.x - 5,
                    watermark.location.y + textTop,
                    watermark.location.x + textWidth + 5,
                    watermark.location.y + textBottom
                ),
                backgroundPaint
            )
            drawText(
                watermark.text,
                watermark.location.x.toFloat(),
                watermark.location.y.toFloat(),
                foregroundPaint
            )
        }
        return bitmap
    }

    /**
     * Returns the larger value; on a tie it returns rhs, which equals this.
     */
    private infix fun Int.max(rhs: Int): Int = if (this <= rhs) rhs else this

}
