/*
 * Draws a modal approval card into the given FrameLayout for one KioskApproval at a time and
 * reports the user's choice through the decide callback. show() swaps the current request, resets
 * the sending and error state and starts a one-minute refresh chain on the main-thread Handler.
 * build() redraws the whole card from that shared state. A button press sets sending and rebuilds
 * with both buttons disabled before calling decide. The callback clears sending, or sets an error,
 * only if the same request is still shown.
 */
package com.brivatix.ai.ui.kiosk

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.brivatix.ai.data.kiosk.KioskApproval
import com.brivatix.ai.data.kiosk.KioskApprovalSend

/**
 * Overlay asking whether a new kiosk campaign may go live. Approve/Decline
 * answers through [decide]; while a request is shown the card is rebuilt every
 * minute so its expiry text stays current.
 */
class KioskApprovalPrompt(
    private val layer: FrameLayout,
    private val decide: (KioskApproval, Boolean, (KioskApprovalSend) -> Unit) -> Unit,
) {

    /**
     * Runs the refresh chain. show() removes any pending refresh before posting a new one, so only
     * one chain is active at a time.
     */
    private val main = Handler(Looper.getMainLooper())
    private var shown: KioskApproval? = null
    private var sending: Boolean? = null  // null while idle, otherwise the answer being sent
    /**
     * Shown in red on the card. It is cleared when a new answer starts or a new request is shown.
     */
    private var errorText: String? = null

    // Rebuild every minute so the expiry text stays current.
    private val refresh = object : Runnable {
        override fun run() {
            // Each rebuild reads the current sending and errorText, so a "Sending…" label or an
            // error survives the minute tick.
            shown?.let { build(it) }
            main.postDelayed(this, 60_000L)
        }
    }

    private fun build(approval: KioskApproval) {
        val ctx = layer.context
        // Remembers whether Decline held focus so a rebuild keeps it there.
        val keepDecline = (layer.findFocus() as? Button)?.text == "Decline"
        // Clearing first makes every rebuild replace the card instead of stacking a second one.
        layer.removeAllViews()

        val widthPx = if (layer.width > 0) layer.width else ctx.resources.displayMetrics.widthPixels
        // Scale from a 1280 baseline, with the display width used before layout. For example,
        // width 1920 gives 1.5, 800 gives 0.625 raised to 0.9, and 3840 gives 3.0 capped at 2.2.
        val s = (widthPx / 1280f).coerceIn(0.9f, 2.2f)

        layer.setBackgroundColor(0xCC000000.toInt())
        // A clickable backdrop consumes touches, so views under the dim overlay cannot be tapped.
        layer.isClickable = true

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(s, 32f), px(s, 32f), px(s, 32f), px(s, 32f))
            background = GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt())
                cornerRadius = 20f * s
            }
        }
        card.addView(title(ctx, s, "New kiosk campaign"))
        card.addView(body(ctx, s, approval.name, 34f, INK, bold = true))
        card.addView(body(ctx, s, approval.schedule.describe(), 22f, MUTED, bold = false))

        if (approval.replaces.isNotEmpty()) {
            card.addView(spacer(ctx, s, 14f))
            card.addView(body(ctx, s, "It would replace:", 18f, INK, bold = true))
            approval.replaces.forEach {
                card.addView(body(ctx, s, "${it.name} · ${it.schedule.describe()}", 18f, MUTED, bold = false))
            }
        }

        // A null result adds no expiry line.
        approval.expiresIn(System.currentTimeMillis())?.let {
            card.addView(spacer(ctx, s, 10f))
            card.addView(body(ctx, s, it, 15f, MUTED, bold = false))
        }

        errorText?.let {
            card.addView(spacer(ctx, s, 10f))
            card.addView(body(ctx, s, it, 17f, ERROR, bold = true))
        }

        card.addView(spacer(ctx, s, 22f))
        // While an answer is in flight, both buttons are disabled and only the chosen one reads
        // "Sending…".
        val busy = sending != null
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }

        val decline = button(ctx, s, if (sending == false) "Sending…" else "Decline", primary = false, enabled = !busy)
        val approve = button(ctx, s, if (sending == true) "Sending…" else "Approve", primary = true, enabled = !busy)

        fun answer(value: Boolean) {
            // Ignores a second press while an answer is already in flight.
            if (sending != null) return
            sending = value
            errorText = null
            // Rebuilds before calling decide, so the buttons are disabled even if decide answers
            // synchronously.
            build(approval)
            decide(approval, value) { outcome ->
                // The host may have moved on to another request while this one was sending.
                if (shown?.requestId != approval.requestId) return@decide
                // FAILED shows a retry message. Any other outcome only re-enables the buttons.
                sending = null
                errorText = if (outcome == KioskApprovalSend.FAILED) "Could not send. Try again." else null
                build(approval)
            }
        }

        approve.setOnClickListener { answer(true) }
        decline.setOnClickListener { answer(false) }
        // Back / Escape moves focus to Decline.
        val onBack = View.OnKeyListener { _, code, e ->
            if (e.action == KeyEvent.ACTION_DOWN &&
                (code == KeyEvent.KEYCODE_ESCAPE || code == KeyEvent.KEYCODE_BACK)
            ) {
                // Back and Escape are consumed here and never dismiss the prompt.
                decline.requestFocus()
                true
            } else false
        }
        approve.setOnKeyListener(onBack)
        decline.setOnKeyListener(onBack)

        // Decline on the left, Approve on the right.
        row.addView(decline, LinearLayout.LayoutParams(0, px(s, 64f), 1f))
        // A gap of 16 scaled units between the two buttons. It is 1 px tall and only adds width.
        row.addView(View(ctx), LinearLayout.LayoutParams(px(s, 16f), 1))
        row.addView(approve, LinearLayout.LayoutParams(0, px(s, 64f), 1f))
        card.addView(row)

        val scroll = ScrollView(ctx).apply { addView(card) }
        // Width is the smaller of 760 scaled units and the screen width minus a margin. At s=1.5
        // on a 1920-wide screen, that is min(1140, 1848) = 1140. Focus is placed on a button only
        // when no answer is in flight.
        layer.addView(
            scroll,
            FrameLayout.LayoutParams(minOf(px(s, 760f), widthPx - px(s, 48f)), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
        )
        // D-pad focus starts on Approve, or stays on Decline if Decline held it before the rebuild.
        val target = if (keepDecline) decline else approve
        if (!busy) target.post { target.requestFocus() }
    }

    private fun title(ctx: Context, s: Float, text: String): TextView = body(ctx, s, text, 16f, VIOLET, bold = true)

    private fun body(ctx: Context, s: Float, text: String, size: Float, color: Int, bold: Boolean): TextView =
        TextView(ctx).apply {
            this.text = text
            // Sizes are raw pixels times the scale, not true sp.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size * s)
            setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 0, 0, px(s, 6f))
        }

    private fun spacer(ctx: Context, s: Float, units: Float): View =
        View(ctx) .apply { layoutParams = LinearLayout.LayoutParams(1, px(s, units)) }

    private fun button(ctx: Context, s: Float, label: String, primary: Boolean, enabled: Boolean): Button {
        // A fresh drawable is made on each focus change. A disabled primary button gets a lighter
        // violet fill. A focused button gets a 4*s INK ring, otherwise a 2*s ring that is
        // transparent on primary.
        fun bg(focused: Boolean) = GradientDrawable().apply {
            cornerRadius = 12f * s
            setColor(if (primary) (if (enabled) VIOLET else 0xFFC4B5FD.toInt()) else 0xFFFFFFFF.toInt())
            setStroke(
                ((if (focused) 4 else 2) * s).toInt(),
                when {
                    focused -> INK
                    primary -> 0x00000000
                    else -> 0xFFD1D5DB.toInt()
                },
            )
        }
        return Button(ctx).apply {
            text = label
            isAllCaps = false
            isEnabled = enabled
            // D-pad / remote: focusable, with a thicker ring while focused.
            isFocusable = true
            // Touch taps click at once instead of first taking focus.
            isFocusableInTouchMode = false
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * s)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(if (primary) 0xFFFFFFFF.toInt() else INK)
            background = bg(false)
            setOnFocusChangeListener { v, focused -> v.background = bg(focused) }
        }
    }

    /**
     * Truncates toward zero, so 32 at s=1.5 gives 48 and 6 at s=0.9 gives 5.
     */
    private fun px(s: Float, units: Float): Int = (units * s).toInt()

    /** Show [approval], or dismiss when it clears. Call on the main thread. */
    fun show(approval: KioskApproval?) {
        // A repeat of the same request id, including null twice, changes nothing, so sending state
        // and the timer are kept.
        if (approval?.requestId == shown?.requestId) return
        shown = approval
        sending = null
        errorText = null
        // Stops the old request's refresh chain before deciding whether a new one starts.
        main.removeCallbacks(refresh)
        if (approval == null) {
            layer.removeAllViews()
            layer.visibility = View.GONE
            return
        }
        build(approval)
        layer.visibility = View.VISIBLE
        // The first refresh comes one minute after the card appears.
        main.postDelayed(refresh, 60_000L)
    }

    companion object {
        /**
         * Opaque ARGB colours shared by the text, buttons and borders.
         */
        private const val VIOLET = 0xFF8B5CF6.toInt()
        private const val INK = 0xFF111827.toInt()
        private const val MUTED = 0xFF4B5563.toInt()
        private const val ERROR = 0xFFB91C1C.toInt()
    }
}
