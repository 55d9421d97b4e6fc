/*
 * Animates a view's layout height to collapse or expand it, and its alpha to fade it in or out.
 * Visibility is switched at the matching end, so a hidden view takes no layout space.
 */
package ru.obterel.technicianmobile.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

/**
 * Reads the height from layout params, which may hold the MATCH_PARENT or WRAP_CONTENT constant
 * rather than pixels.
 */
val View.height: Int get() = layoutParams.height

fun View.clenchVertically(onComplete: () -> Unit) {
    // The animator has no target; each update writes the value into layout params, and reassigning
    // layoutParams requests a new layout.
    ObjectAnimator.ofInt(height, 0).apply {
        addUpdateListener { valueAnimator ->
            with(valueAnimator.animatedValue as Int) {
                if (this > 0) {
                    layoutParams = layoutParams.also {
                        it.height = this
                    }
                } else {
                    visibility = View.GONE
                    onComplete()
                }
            }
        }
    }.start()
}

fun View.unclenchVertically(height: Int, onComplete: () -> Unit) {
    ObjectAnimator.ofInt(0, height).apply {
        addUpdateListener { valueAnimator ->
            with(valueAnimator.animatedValue as Int) {
                layoutParams = layoutParams.also {
                    it.height = this
                }
                // onComplete fires when the animated value equals the target, which the final
                // frame delivers.
                if (this == height) onComplete()
            }
        }
    }.also {
        // The view is made visible before the first frame so the growth from zero is shown.
        visibility = View.VISIBLE
    }.start()
}

fun View.fadeIn(duration: Long) {
    alpha = 0f
    visibility = View.VISIBLE
    // Clearing the listener drops one a previous fadeOut left, which would otherwise hide the view
    // when this fade ends.
    animate().alpha(1f).setListener(null).duration = duration
}

fun View.fadeOut(duration: Long) {
    alpha = 1f
    visibility = View.VISIBLE
    animate().alpha(0f).setListener(null).setListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) { }
        // Hiding at the end frees the view's layout space once it is fully transparent.
        override fun onAnimationEnd(animation: Animator?) { visibility = View.GONE }
        override fun onAnimationCancel(animation: Animator?) { }
        override fun onAnimationStart(animation: Animator?) { }
    }).duration = duration
}
