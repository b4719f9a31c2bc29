/*
 * Converts zone rectangles given in a campaign's design resolution into FrameLayout children
 * positioned inside a playback container. Every method works the same way: divide container size
 * by design size on each axis, multiply the zone's x, y, width and height by those factors, and
 * round to whole pixels. createLayout builds the frame, places it as soon as the container has a
 * real size, and then hands its local placement routine to followContainerSize, which repeats it
 * on every later resize until the frame leaves the window. nestedFrameLayout and placeNestedZone
 * use the same arithmetic for zones nested inside a parent zone.
 */
package com.brivatix.ai.playlist

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.brivatix.ai.data.model.LayoutDetails
import com.brivatix.ai.data.model.Position
import com.brivatix.ai.domain.model.campaign.CampaignZone
import com.brivatix.ai.domain.model.campaign.Resolution
import kotlin.math.roundToInt
import kotlin.random.Random

object ZoneManager {
    private const val TAG = "ZoneManager"
    /**
     * Builds a "#RRGGBB" string from three independent random channels, each written as two
     * upper-case hex digits; for example red 255, green 0, blue 16 gives "#FF0010".
     */
    private fun getColor(): String {
        val red: Int = Random.nextInt(
            0,
            256
        ) // get a random integer between 0-255
        val green: Int = Random.nextInt(
            0,
            256
        ) // get a random integer between 0-255
        val blue: Int = Random.nextInt(
            0,
            256
        ) // get a random integer between 0-255
        return String.format(
            "#%02X%02X%02X",
            red,
            green,
            blue
        )
    }

    /**
     * Maps LayoutDetails.position from zoneRes coordinates to screenDimen pixels, scaling x and
     * width by the width ratio and y and height by the height ratio independently, so aspect ratio
     * is not preserved. Example: zoneRes 1920x1080 into 1280x720 gives scale 0.667, and a zone at
     * x 960 with width 480 lands at x 640 with width 320.
     */
    fun createFrameLayout(layoutDetails: LayoutDetails): FrameLayout {
        val frameLayout = FrameLayout(layoutDetails.context)
        val scaleX = layoutDetails.screenDimen.width.toFloat() / layoutDetails.zoneRes.width
        val scaleY = layoutDetails.screenDimen.height.toFloat() / layoutDetails.zoneRes.height
        val scaledX = (layoutDetails.position.x * scaleX).roundToInt()
        val scaledY = (layoutDetails.position.y * scaleY).roundToInt()
        val scaledWidth = (layoutDetails.position.width * scaleX).roundToInt()
        val scaledHeight = (layoutDetails.position.height * scaleY).roundToInt()

        // Apply properties
        frameLayout.layoutParams =
            ViewGroup.LayoutParams(scaledWidth, scaledHeight)
        frameLayout.id = View.generateViewId()
        frameLayout.x = scaledX.toFloat()
        frameLayout.y = scaledY.toFloat()
        return frameLayout
    }

    fun createLayout(
        zone: CampaignZone,
        campaignRes: Resolution,
        container: FrameLayout
    ): FrameLayout {
        val pos = Position(
            zone.x,
            zone.y,
            zone.width,
            zone.height,
        )
        // If the container has not been measured yet, its width and height are 0 and this first
        // frame has zero size; place below overwrites the params and position once real dimensions
        // exist.
        val frame = createFrameLayout(
            LayoutDetails(
                position = pos,
                zoneRes = campaignRes,
                context = container.context,
                screenDimen = Resolution(container.width, container.height)
            )
        )

        // Scales the zone from campaign coordinates to the given container size.
        fun place(containerWidth: Int, containerHeight: Int) {
            val playbackScaleX = containerWidth / campaignRes.width.toFloat()
            val playbackScaleY = containerHeight / campaignRes.height.toFloat()
            // FrameLayout.LayoutParams replace the plain ViewGroup params set by
            // createFrameLayout, matching the FrameLayout container type.
            frame.layoutParams = FrameLayout.LayoutParams(
                (zone.width * playbackScaleX).roundToInt(),
                (zone.height * playbackScaleY).roundToInt(),
            )
            frame.x = (zone.x * playbackScaleX).roundToInt().toFloat()
            frame.y = (zone.y * playbackScaleY).roundToInt().toFloat()

            Log.d(
                TAG,
                "Playback container=${containerWidth}x$containerHeight, zone=${frame.layoutParams.width}x${frame.layoutParams.height}"
            )
        }

        // Placing immediately is only correct when the container has finished a layout pass and
        // none is pending; otherwise its width and height may be stale or 0, so placement waits
        // for the next layout callback.
        if (container.isLaidOut && !container.isLayoutRequested) {
            place(container.width, container.height)
        } else {
            container.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
                    ) {
                        // The listener removes itself, so this path fires once and later resizes
                        // go through followContainerSize. On that first layout both listeners may
                        // run; the second call computes the same values for the same size.
                        view.removeOnLayoutChangeListener(this)
                        place(container.width, container.height)
                    }
                },
            )
        }

        // Re-apply the placement whenever the container's size changes later.
        followContainerSize(frame, container, ::place)
        return frame
    }

    /**
     * Re-applies [place] whenever [container]'s size changes, and stops listening
     * once [layout] is detached from the window.
     */
    fun followContainerSize(
        layout: View,
        container: View,
        place: (width: Int, height: Int) -> Unit,
    ) {
        // Derives the new and old sizes from the bound coordinates, so a pure move with unchanged
        // width and height is ignored, and so is a collapse to zero in either dimension.
        val relayoutOnSize = View.OnLayoutChangeListener {
                _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom,
            ->
            val newWidth = right - left
            val newHeight = bottom - top
            val sizeChanged = newWidth != oldRight - oldLeft || newHeight != oldBottom - oldTop
            if (newWidth > 0 && newHeight > 0 && sizeChanged) {
                // Posting moves the placement out of the container's layout callback, where
                // changing layout params would land in the middle of a layout pass.
                layout.post {
                    // The work is queued, so honour it only while still on-window.
                    if (layout.isAttachedToWindow) {
                        place(newWidth, newHeight)
                    }
                }
            }
        }
        container.addOnLayoutChangeListener(relayoutOnSize)
        layout.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(attached: View) = Unit

                // On detach, both the size listener and this attach listener are unregistered, so
                // a frame removed from the screen is no longer placed and the container no longer
                // holds it through the listener.
                override fun onViewDetachedFromWindow(detached: View) {
                    container.removeOnLayoutChangeListener(relayoutOnSize)
                    detached.removeOnAttachStateChangeListener(this)
                }
            },
        )
    }

    fun nestedFrameLayout(
        nZone: CampaignZone,
        context: Context,
        containerWidth: Int,
        containerHeight: Int,
        resolutionWidth: Int,
        resolutionHeight: Int,
    ): FrameLayout {
        // coerceAtLeast(1) keeps a zero or negative design size from dividing by zero. Example: a
        // 1000x500 container over a 2000x1000 resolution gives scale 0.5, so a zone at 400,200
        // sized 800x400 becomes 200,100 sized 400x200.
        val playbackScaleX =
            containerWidth / resolutionWidth.coerceAtLeast(1).toFloat()
        val playbackScaleY =
            containerHeight / resolutionHeight.coerceAtLeast(1).toFloat()

        val x = (nZone.x * playbackScaleX).roundToInt()
        val y = (nZone.y * playbackScaleY).roundToInt()
        val width = (nZone.width * playbackScaleX).roundToInt()
        val height = (nZone.height * playbackScaleY).roundToInt()

        Log.d(
            TAG, "nestedFrameLayout: zone=${nZone.id} " +
                    "src=${nZone.x},${nZone.y} ${nZone.width}x${nZone.height} " +
                    "canvas=${resolutionWidth}x$resolutionHeight " +
                    "container=${containerWidth}x$containerHeight " +
                    "scale=${playbackScaleX}x$playbackScaleY -> $x,$y ${width}x$height"
        )

        return FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(width, height)
            id = View.generateViewId()
            this.x = x.toFloat()
            this.y = y.toFloat()
        }
    }

    /**
     * Scales and positions [view] for [nZone] within the given container size.
     */
    fun placeNestedZone(
        view: View,
        nZone: CampaignZone,
        containerWidth: Int,
        containerHeight: Int,
        resolutionWidth: Int,
        resolutionHeight: Int,
    ) {
        // Same scaling as nestedFrameLayout, but applied to an existing view so it can be re-run
        // when the container size changes; the params set here are FrameLayout's type.
        val playbackScaleX =
            containerWidth / resolutionWidth.coerceAtLeast(1).toFloat()
        val playbackScaleY =
            containerHeight / resolutionHeight.coerceAtLeast(1).toFloat()
        view.layoutParams = FrameLayout.LayoutParams(
            (nZone.width * playbackScaleX).roundToInt(),
            (nZone.height * playbackScaleY).roundToInt(),
        )
        view.x = (nZone.x * playbackScaleX).roundToInt().toFloat()
        view.y = (nZone.y * playbackScaleY).roundToInt().toFloat()
    }
}
