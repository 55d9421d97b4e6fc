/*
 * Shows one image full screen in a zoomable SubsamplingScaleImageView, with a description overlay
 * that each tap on the image fades in or out. Glide loads the path from the "image" extra as a
 * bitmap. If loading fails, a bitmap drawn from the broken_image drawable is shown instead,
 * because the view is fed bitmaps here rather than drawables.
 */
package ru.obterel.technicianmobile.attachments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

import ru.obterel.technicianmobile.R

class ImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)

        val imagePath = intent.getStringExtra("image")
        val imageDescription = intent.getStringExtra("description")

        // A CustomTarget receives the decoded bitmap so it can be wrapped in an ImageSource for
        // this view.
        Glide.with(this)
            .asBitmap()
            .load(imagePath)
            .error(R.drawable.broken_image)
            .into(object : CustomTarget<Bitmap>() {
                // Renders the error drawable to a bitmap, because the view only receives
                // ImageSource input here.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    val bitmap: Bitmap = getBitmapFromVectorDrawable(R.drawable.broken_image)
                    findViewById<SubsamplingScaleImageView>(R.id.imageView)
                        .setImage(ImageSource.bitmap(bitmap))
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    findViewById<SubsamplingScaleImageView>(R.id.imageView)
                        .setImage(ImageSource.bitmap(resource))
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })

        val descriptionView = findViewById<LinearLayout>(R.id.descriptionView)
        descriptionView.isClickable = false
        // A null or blank description falls back to a fixed placeholder text.
        findViewById<TextView>(R.id.descriptionTextView).text = if (
            imageDescription.isNullOrBlank())
                { "Описание отсутствует" } else imageDescription
        findViewById<SubsamplingScaleImageView>(R.id.imageView)
            .setOnClickListener(::onImageClick)
    }

    /**
     * Visibility picks the direction: a visible overlay is faded out, and a hidden one is faded
     * in.
     */
    private fun onImageClick(view: View) {
        if (findViewById<LinearLayout>(R.id.descriptionView).visibility == View.VISIBLE) {
            hideDescription()
        } else {
            showDescription()
        }
    }

    private fun showDescription() {
        // Starting from alpha 0 makes the overlay fade in from transparent each time it is shown.
        findViewById<LinearLayout>(R.id.descriptionView).alpha = 0f
        findViewById<LinearLayout>(R.id.descriptionView).visibility = View.VISIBLE

        // The empty listener replaces the one hideDescription set on the view's shared animator,
        // so that listener cannot set GONE at the end of this fade-in.
        findViewById<LinearLayout>(R.id.descriptionView).animate()
            .setDuration(300)
            .alpha(1f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {

                }
            })
    }

    private fun hideDescription() {
        findViewById<LinearLayout>(R.id.descriptionView).animate()
            .setDuration(300)
            .alpha(0f)
            .setListener(object : AnimatorListenerAdapter() {
                // Visibility becomes GONE only after the 300 ms fade ends, so the overlay stays on
                // screen while it fades.
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<LinearLayout>(R.id.descriptionView).visibility = View.GONE
                }
            })
    }

    /**
     * Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap of the same size. The
     * drawable id must resolve, as the !! requires.
     */
    fun getBitmapFromVectorDrawable(drawableId: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(this, drawableId)

        val bitmap = Bitmap.createBitmap(
            drawable!!.intrinsicWidth,
            drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

}
