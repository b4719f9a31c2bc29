/*
 * Builds and shows a modal confirmation over the player that lists organization and player details
 * read from stored device details, and calls the exit callback only when the exit button is
 * pressed. show inflates the layout, fills it through bindDetails, wires the buttons and the
 * dismiss listener, then opens the window while keeping the system bars hidden and starts an idle
 * countdown. Every key or touch dispatched to the dialog restarts the countdown, and tickCountdown
 * reposts itself on the main-thread handler until the deadline passes and then dismisses. The
 * dialog field and the handler's pending callbacks are the shared state, and dismiss clears both.
 */
package com.brivatix.ai.ui.player

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import coil.Coil
import coil.decode.SvgDecoder
import coil.request.ImageRequest

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.brivatix.ai.R
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.domain.OrganizationDetails

/**
 * Exit-confirmation overlay shown over the player.
 *
 * A plain [Dialog] over a transparent window, showing organization and player
 * details with "Keep playing" / "Exit player" buttons.
 * Lifecycle:
 *  - [show]  — focus lands on "Keep playing".
 *  - [dismiss] — stops the countdown and closes the overlay.
 *  - Auto-dismiss after [AUTO_DISMISS_SECONDS] without key or touch input,
 *              with a live countdown.
 */
class ExitConfirmationDialog(
    private val activity: Activity,
    private val prefs: SharedPrefsHelper,
    private val onExitConfirmed: () -> Unit,
) {
    companion object {
        private const val TAG = "ExitConfirmationDialog"
        /**
         * Idle period in seconds; restartCountdown turns it into a deadline of elapsedRealtime
         * plus 20 000 ms.
         */
        private const val AUTO_DISMISS_SECONDS = 20
    }

    /**
     * Non-null only while a dialog built by show is live; isShowing reads it, and both dismiss and
     * the dismiss listener reset it to null, so a later show builds a fresh dialog.
     */
    private var dialog: Dialog? = null
    /**
     * Bound to the main looper so ticks run on the UI thread and can update the countdown view;
     * removeCallbacksAndMessages(null) drops every pending tick at once.
     */
    private val countdownHandler = Handler(Looper.getMainLooper())
    /**
     * Absolute deadline on the elapsedRealtime clock, which is unaffected by wall-clock changes;
     * tickCountdown derives the remaining time from it rather than counting ticks.
     */
    private var dismissAtMillis = 0L

    /** Render the confirmation dialog if it isn't already showing. */
    fun show() {
        // Repeated calls while visible neither stack a second dialog nor rebind the details.
        if (isShowing) return

        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_exit_confirmation, null)
        bindDetails(view)

        val countdownText = view.findViewById<TextView>(R.id.txtExitCountdown)
        val keepPlaying = view.findViewById<TextView>(R.id.btnKeepPlaying)
        val exitPlayer = view.findViewById<TextView>(R.id.btnExitPlayer)

        // Any key or touch event restarts the idle timer.
        val dlg = object : Dialog(activity) {
            // The restart runs before the event is handled, so a key press on a button both resets
            // the timer and still reaches the button.
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                restartCountdown(countdownText)
                return super.dispatchKeyEvent(event)
            }
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                restartCountdown(countdownText)
                return super.dispatchTouchEvent(event)
            }
        }
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dlg.setContentView(view)
        dlg.setCancelable(true)
        // A back key or an outside touch cancels through the dismiss listener below, so the timer
        // stops in that case too.
        dlg.setCanceledOnTouchOutside(true)
        dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Wrap the card instead of filling the window.
        dlg.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Assigned before the window is shown so that isShowing turns true once it is up, letting
        // the restartCountdown call at the end pass its guard.
        dialog = dlg

        keepPlaying.setOnClickListener { dismiss() }
        exitPlayer.setOnClickListener {
            // Dismisses first so the overlay and its timer are gone before the exit callback runs.
            dismiss()
            onExitConfirmed()
        }

        // Covers closes that bypass dismiss(), such as a cancel by back key or outside touch, so
        // no tick keeps running against a closed dialog.
        dlg.setOnDismissListener {
            countdownHandler.removeCallbacksAndMessages(null)
            dialog = null
        }

        // Show without revealing the system bars, then apply immersive mode to the decor.
        showKeepingImmersive(dlg)
        // Default focus is the keep-playing button, so pressing select without navigating only
        // closes the overlay.
        keepPlaying.requestFocus()
        // Runs after the window is showing, so the isShowing guard passes; this first call reveals
        // the countdown and starts ticking.
        restartCountdown(countdownText)
    }

    /** Show [dialog] without bringing back the system bars, then re-apply full immersion. */
    private fun showKeepingImmersive(dialog: Dialog) {
        // Without a window there are no flags to set, so the dialog is simply shown.
        val window = dialog.window ?: run { dialog.show(); return }
        // Show the window non-focusable so the bars aren't revealed, strip them
        // once the decor is live, then make it focusable again.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        )
        dialog.show()
        // Applied after show, once the decor view exists.
        applyImmersive(window)
        // Cleared last because a not-focusable window gets no key events, so the remote could not
        // move between the buttons.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    /** Hide status + nav bars on [window]'s decor, full-bleed behind bars/notch. */
    private fun applyImmersive(window: Window) {
        // API 30 and above use the insets controller; older releases fall back to the deprecated
        // systemUiVisibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // Bars swiped into view are shown only temporarily and hide again by themselves.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    /** Idempotent. Stops the countdown and, if visible, dismisses the overlay. */
    fun dismiss() {
        // Pending ticks are cleared first so none can fire after the dialog is gone; with nothing
        // showing, the call only clears the handler and the field.
        countdownHandler.removeCallbacksAndMessages(null)
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }

    /**
     * True only when a dialog exists and its window is showing; ticks and restarts check it, so
     * they stop once the dialog closes.
     */
    val isShowing: Boolean
        get() = dialog?.isShowing == true

    // --- Auto-dismiss countdown -------------------------------------------

    private fun restartCountdown(countdownText: TextView) {
        // Ignores events that arrive before the window is up or after it has closed.
        if (!isShowing) return
        countdownHandler.removeCallbacksAndMessages(null)
        // Example: at elapsedRealtime 100 000 the deadline becomes 120 000.
        dismissAtMillis = SystemClock.elapsedRealtime() + AUTO_DISMISS_SECONDS * 1000L
        countdownText.visibility = View.VISIBLE
        tickCountdown(countdownText)
    }

    private fun tickCountdown(countdownText: TextView) {
        if (!isShowing) return
        val remainingMs = dismissAtMillis - SystemClock.elapsedRealtime()
        if (remainingMs <= 0) {
            Log.i(TAG, "exit confirmation idle — resuming playback")
            dismiss()
            return
        }
        // Rounds up so the display never reads 0 while time remains: 19 001 ms shows 20, and 1 ms
        // shows 1.
        val secondsLeft = ((remainingMs + 999) / 1000).toInt()
        countdownText.text = activity.getString(R.string.exit_dialog_countdown, secondsLeft)
        // Waits one second, or only the remainder when less is left, so the last tick lands on the
        // deadline and dismisses; with 400 ms left, the next tick comes after 400 ms.
        countdownHandler.postDelayed({ tickCountdown(countdownText) }, minOf(1000L, remainingMs))
    }

    // --- Content population -----------------------------------------------

    private fun bindDetails(view: View) {
        // The same stored string feeds both the organization parse and the player rows below.
        val raw = prefs.getString("device.details")
        val org = OrganizationDetails.from(raw)

        val title = view.findViewById<TextView>(R.id.txtOrganizationName)
        val logo = view.findViewById<ImageView>(R.id.imgOrganizationLogo)
        val orgContainer = view.findViewById<LinearLayout>(R.id.containerOrganizationRows)
        val playerContainer = view.findViewById<LinearLayout>(R.id.containerPlayerRows)
        val divider = view.findViewById<View>(R.id.dividerExitDetails)

        // The title and logo keep their layout's default visibility unless a value is present.
        org.name?.let { title.text = it; title.visibility = View.VISIBLE }

        org.logoUrl?.let { url ->
            logo.visibility = View.VISIBLE
            // The SVG decoder lets vector logos load as well as bitmaps; the image loads
            // asynchronously into the view.
            Coil.imageLoader(logo.context).enqueue(
                ImageRequest.Builder(logo.context)
                    .data(url)
                    .target(logo)
                    .decoderFactory(SvgDecoder.Factory())
                    .build()
            )
        }

        org.rows.forEach { row -> orgContainer.addView(detailRow(row.label, row.value, orgContainer)) }
        // When the organization reports itself empty, a single label-less row carries the
        // placeholder text.
        if (org.isEmpty) {
            orgContainer.addView(
                detailRow("", activity.getString(R.string.exit_dialog_no_organization), orgContainer)
            )
        }

        val playerRows = playerIdentityRows(raw)
        playerRows.forEach { (label, value) ->
            playerContainer.addView(detailRow(label, value, playerContainer))
        }
        // The divider appears only when there is a player section to separate.
        if (playerRows.isNotEmpty()) {
            divider.visibility = View.VISIBLE
        }
    }

    private fun detailRow(label: String, value: String, parent: ViewGroup): View {
        val row = LayoutInflater.from(activity)
            .inflate(R.layout.item_exit_detail_row, parent, false)
        val labelView = row.findViewById<TextView>(R.id.txtDetailLabel)
        val valueView = row.findViewById<TextView>(R.id.txtDetailValue)
        // An empty label hides the label view entirely, as for the placeholder row.
        if (label.isEmpty()) labelView.visibility = View.GONE else labelView.text = label
        valueView.text = value
        return row
    }

    private fun playerIdentityRows(raw: String?): List<Pair<String, String>> {
        // Null or blank input gives no player rows without parsing.
        if (raw.isNullOrBlank()) return emptyList()
        // A parse failure and a null parse result both give an empty list, so malformed details
        // leave only the organization section.
        val json = try {
            Gson().fromJson(raw, JsonObject::class.java)
        } catch (e: Exception) {
            Log.w(TAG, "device details are not a JSON object — skipping player rows", e)
            return emptyList()
        } ?: return emptyList()

        val out = mutableListOf<Pair<String, String>>()
        playerText(json, "player_name")?.let {
            out += activity.getString(R.string.exit_dialog_label_player_name) to it
        }
        playerText(json, "player_code")?.let {
            out += activity.getString(R.string.exit_dialog_label_player_code) to it
        }
        // "paired" isn't shown raw — it is mapped to Yes/No.
        playerText(json, "paired")?.let {
            // Any value other than "true" in any letter case, such as "false" or "1", shows No.
            val answer = if (it.equals("true", ignoreCase = true)) "Yes" else "No"
            out += activity.getString(R.string.exit_dialog_label_paired) to answer
        }
        return out
    }

    /** Extract a non-empty, non-"null" trimmed primitive string from [obj]. */
    private fun playerText(obj: JsonObject, key: String): String? {
        // A missing key or a non-primitive value, whether object, array or JSON null, gives null.
        val el = obj.get(key) ?: return null
        if (!el.isJsonPrimitive) return null
        // Also rejects whitespace-only values and the literal text "null"; " abc " becomes "abc".
        return el.asString?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
    }
}
