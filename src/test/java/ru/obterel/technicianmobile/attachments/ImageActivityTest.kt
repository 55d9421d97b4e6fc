/*
 * Opens ImageActivity on a path that does not exist, with an empty description. It checks that the
 * viewer falls back to the broken_image drawable and that the description shows its placeholder
 * text.
 */
package ru.obterel.technicianmobile.attachments

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.obterel.technicianmobile.R

@RunWith(RobolectricTestRunner::class)
class ImageActivityTest {
    // A file not downloaded (yet) shows the broken image, a blank description its placeholder
    @Test
    fun missingFileShowsTheBrokenImage() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ImageActivity::class.java)
            .putExtra("image", "/nowhere/plan.png").putExtra("description", "")
        val activity = Robolectric.buildActivity(ImageActivity::class.java, intent).setup().get()
        val image = activity.findViewById<SubsamplingScaleImageView>(R.id.imageView)!!
        // SubsamplingScaleImageView decodes off the main thread, and sWidth stays 0 until an image
        // is loaded. The loop polls for up to 10 seconds, sleeping 20 ms and idling the main
        // looper so the decoder's result can be delivered.
        val deadline = System.currentTimeMillis() + 10_000
        while (image.sWidth == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A source width equal to broken_image's intrinsic width shows that this drawable is what
        // got loaded.
        assertEquals(ContextCompat.getDrawable(activity, R.drawable.broken_image)!!.intrinsicWidth, image.sWidth)
        assertEquals("Описание отсутствует", activity.findViewById<TextView>(R.id.descriptionTextView)!!.text.toString())
    }
}
