/*
 * Starts a one-second entry animation on a view, chosen by a transition name, unless PlayerConfig
 * switches transitions off. The name is normalized first so that spelling variants reach the same
 * key, then dispatched to one of the private builders. Each builder makes a fresh AlphaAnimation
 * or TranslateAnimation, sets fillAfter so the view holds its end state, and starts it on the
 * view. A null or unknown name only logs and leaves the view untouched.
 */
package com.brivatix.ai.data

import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import com.brivatix.ai.data.settings.PlayerConfig
import java.util.Locale

object AnimUtils {
    private const val TAG = "AnimUtils"

    // normalize once here so everything below compares clean keys
    fun applyTransition(view: View, transition: String?) {
        // Checked on every call, so a config change applies to the next transition without
        // touching callers.
        if (PlayerConfig.disableTransitions) {
            Log.d(TAG, "transitions disabled in Player Configuration — skipping $transition")
            return
        }
        // A null name normalizes to null and reaches the else branch.
        when (normalize(transition)) {
            "slide_in_right_to_left"   -> slideInOutRightToLeft(view)
            "slide_over_right_to_left" -> slideOverRightToLeft(view)
            "fade_in"                  -> fadeIn(view)
            "slide_in_left_to_right"   -> slideInOutLeftToRight(view)
            "slide_over_left_to_right" -> slideOverLeftToRight(view)
            "slide_in_top_to_bottom"   -> slideInOutTopToBottom(view)
            "slide_in_bottom_to_top"   -> slideInOutBottomToTop(view)
            "slide_over_top_to_bottom" -> slideOverTopToBottom(view)
            "slide_over_bottom_to_top" -> slideOverBottomToTop(view)
            else -> Log.d(TAG, "no_transitions")
        }
    }

    // Aliases: "fade" and "fade_out" map to fade_in, "slide" to slide_over_right_to_left
    internal fun normalize(transition: String?): String? =
        transition?.trim()?.lowercase(Locale.ROOT)?.replace('-', '_')?.replace(' ', '_')?.let {
            // " Slide-In Right-To-Left " becomes slide_in_right_to_left by trim, lowercase, and
            // hyphens and spaces turned into underscores. Aliases are checked after that, so
            // "FADE" and "Fade-Out" also map. Locale.ROOT keeps lowercasing independent of the
            // device language.
            when (it) {
                "fade", "fade_out" -> "fade_in"
                "slide" -> "slide_over_right_to_left"
                else -> it
            }
        }
    private fun fadeIn(view: View) {
        // Goes from fully transparent to opaque; without fillAfter the view would snap back to its
        // own alpha when the animation ends.
        var anim: Animation = AlphaAnimation(0f, 1f)
        anim.setDuration(1000)
        anim.fillAfter = true
        view.startAnimation(anim)
    }
    private fun slideOverRightToLeft(view: View) {
        // Arguments are fromX, toX, fromY, toY as fractions of the parent: the view starts one
        // parent width to the right and ends at its layout position, with no vertical movement.
        var anim: Animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f)
        anim.setDuration(1000)
        anim.fillAfter = true
        view.startAnimation(anim)
    }
    private fun slideOverLeftToRight(view: View) {
        // A start of -1f places the view one parent width off the left edge.
        var anim: Animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f)
        anim.setDuration(1000)
        anim.fillAfter = true
        view.startAnimation(anim)
    }
    private fun slideOverTopToBottom(view: View) {
        // Y starts at -1f, one parent height above its layout position.
        var anim: Animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f,
            Animation.RELATIVE_TO_PARENT, 0f)

        anim.setDuration(1000)
        anim.fillAfter = true
        view.startAnimation(anim)
    }

    private fun slideOverBottomToTop(view: View) {
        // Y starts at 1f, one parent height below, and moves up into place.
        var anim: Animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f,
            Animation.RELATIVE_TO_PARENT, 0f)

        anim.setDuration(1000)
        anim.fillAfter = true
        view.startAnimation(anim)
    }
    private fun slideInOutRightToLeft(view: View) {
        // Uses the same offsets, duration and fill as slideOverRightToLeft, so both names give an
        // identical slide.
        var anim: Animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f)
        anim.setDuration(1000)
        anim.fillAfter = true
        view.startAnimation(anim)
    }
    private fun slideInOutLeftToRight(view: View) {
        // Identical to slideOverLeftToRight.
        var anim: Animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f)
        anim.setDuration(1000)
        anim.fillAfter = true
        view.startAnimation(anim)
    }

    private fun slideInOutTopToBottom(view: View) {
        // Identical to slideOverTopToBottom.
        var anim: Animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f,
            Animation.RELATIVE_TO_PARENT, 0f)
        anim.setDuration(1000)
        anim.fillAfter = true
        view.startAnimation(anim)
    }

    private fun slideInOutBottomToTop(view: View) {
        // Identical to slideOverBottomToTop.
        var anim: Animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f,
            Animation.RELATIVE_TO_PARENT, 0f)
        anim.setDuration(1000)
        anim.fillAfter = true
        view.startAnimation(anim)
    }
}
