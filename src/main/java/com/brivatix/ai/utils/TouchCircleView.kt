/*
 * A transparent overlay that draws a circle where the screen is touched, growing and fading out
 * over a short time. Touches reach it from the activity (PlayerActivity.onTouchEvent) and it never
 * consumes them, so the content underneath still gets every touch. Drawing only happens while
 * touch feedback is enabled through setTouchFeedbackEnabled (player setting touch_feedback).
 */
package com.brivatix.ai.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class TouchCircleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private companion object {
        const val FADE_MS = 600L
        const val START_RADIUS_DP = 18f
        const val END_RADIUS_DP = 42f
        const val START_ALPHA = 160
    }

    private class Circle(val x: Float, val y: Float, val startedAt: Long)

    private val circles = mutableListOf<Circle>()
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    /**
     * Off until the settings turn it on. Turning it off also clears circles still fading.
     */
    @Volatile
    private var touchFeedbackEnabled = false

    /**
     * The same event can arrive twice, once dispatched to this overlay and once forwarded by the
     * activity; the second delivery is recognised by its time and action and skipped.
     */
    private var lastEventTime = -1L
    private var lastAction = -1

    init {
        isClickable = false
        isFocusable = false
        setWillNotDraw(false)
    }

    fun setTouchFeedbackEnabled(enabled: Boolean) {
        touchFeedbackEnabled = enabled
        if (!enabled) {
            post {
                circles.clear()
                invalidate()
            }
        }
    }

    /**
     * Adds a circle for each finger that goes down. Always returns false, so the touch is not
     * consumed here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!touchFeedbackEnabled) return false
        val action = event.actionMasked
        if (event.eventTime == lastEventTime && action == lastAction) return false
        lastEventTime = event.eventTime
        lastAction = action
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            val index = event.actionIndex
            circles.add(Circle(event.getX(index), event.getY(index), SystemClock.uptimeMillis()))
            postInvalidateOnAnimation()
        }
        return false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (circles.isEmpty()) return
        val now = SystemClock.uptimeMillis()
        circles.removeAll { now - it.startedAt >= FADE_MS }
        for (circle in circles) {
            // Progress runs 0..1 over FADE_MS: the radius grows while the alpha falls to 0.
            val progress = (now - circle.startedAt).toFloat() / FADE_MS
            val radius = (START_RADIUS_DP + (END_RADIUS_DP - START_RADIUS_DP) * progress) * density
            paint.alpha = (START_ALPHA * (1f - progress)).toInt().coerceIn(0, 255)
            canvas.drawCircle(circle.x, circle.y, radius, paint)
        }
        if (circles.isNotEmpty()) postInvalidateOnAnimation()
    }
}
