/*
 * Sizes a view from a named ratio mode against a fixed 1920×1080 reference rather than the real
 * display, and sets the music stream volume from a percentage. Layout modes write width and height
 * straight into the view's existing layoutParams, and some also set an ImageView scale type.
 * requestLayout then applies the new size.
 */
package com.brivatix.ai.data

import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

object MediaUtils {
    private const val TAG = "MediaUtils"

    fun setMediaRatio(view: View, ratio: String?) {
        // The reference size is fixed whatever the device, so aspectRatio is always 1920/1080,
        // about 1.78.
        val screenWidth = 1920
        val screenHeight = 1080
        val aspectRatio = screenWidth.toFloat() / screenHeight.toFloat()
        when (ratio) {

            // =========================
            // ORIGINAL SIZE
            // =========================
            "original_size" -> {
                // Assumes the view already has layoutParams, since they are modified in place, not
                // created.
                view.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }

            "keep_aspect_ratio_without_resizing" -> {
                view.layoutParams.width = screenWidth
                // Height comes from the reference ratio, not the content, so it returns to about
                // the reference height.
                view.layoutParams.height = (screenWidth / aspectRatio).toInt()
            }

            "fit_region_height" -> {
                view.layoutParams.height = screenHeight
                view.layoutParams.width = (screenHeight * aspectRatio).toInt()
            }

            "fit_region_width" -> {
                view.layoutParams.width = screenWidth
                view.layoutParams.height = (screenWidth / aspectRatio).toInt()
            }

            // =========================
            // FIT TO SCREEN
            // =========================
            "stretch_to_fit" -> {
                view.layoutParams.width = screenWidth
                view.layoutParams.height = screenHeight
            }

            "fit_to_screen" -> {
                // Scale type is set only when the view is an ImageView; other views get the size
                // alone.
                view.layoutParams.width = screenWidth
                view.layoutParams.height = screenHeight
                (view as? ImageView)?.scaleType = ImageView.ScaleType.FIT_CENTER
            }

            "scale and crop" -> {
                // Keys match exactly, case included; this one uses spaces where the others use
                // underscores.
                view.layoutParams.width = screenWidth
                view.layoutParams.height = screenHeight
                (view as? ImageView)?.scaleType = ImageView.ScaleType.CENTER_CROP
            }

            "center_crop" -> {
                view.layoutParams.width = screenWidth
                view.layoutParams.height = screenHeight
                (view as? ImageView)?.scaleType = ImageView.ScaleType.CENTER_CROP
            }

            "stretch_to_fill_region" -> {
                view.layoutParams.width = screenWidth
                view.layoutParams.height = screenHeight
                (view as? ImageView)?.scaleType = ImageView.ScaleType.FIT_XY
            }

            // =========================
            // CUSTOM ASPECT RATIO
            // =========================
            "custom_ratio" -> {
                // Always 800×600, whatever the content or region.
                val targetWidth = 800
                val targetHeight = 600
                view.layoutParams.width = targetWidth
                view.layoutParams.height = targetHeight
            }

            else -> {
                Log.d(TAG, "No ratio applied for: $ratio")
            }
        }

        // Needed because editing layoutParams fields in place does not remeasure the view.
        view.requestLayout()
    }

    fun setVolume(context: Context, percentage: Int) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Dividing by 100.0 keeps the fraction; with a maximum of 15 and 50 percent, 7.5 truncates
        // to 7.
        val volume = (maxVolume * (percentage / 100.0)).toInt()
        // Flags of 0 show no volume UI and play no sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        Log.d(TAG, "Volume set to: $volume")
    }

}
