/*
 * Shows a stop screen made of the branding logo, a title and message chosen from a StopReason, and
 * an optional player code. newInstance puts the raw reason string and code into the argument
 * bundle. onViewCreated reads them back, resolves the reason, logs the result and fills each view.
 * The screen has no interactive handling.
 */
package com.brivatix.ai.ui.fragments.stopped

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.brivatix.ai.ResourceIds
import com.brivatix.ai.data.settings.BrandingLogo
import com.brivatix.ai.domain.StopReason

/**
 * StoppedFragment displays basic, generic stop-state messages based on a
 * provided reason.
 *
 * All content is minimal and informational only — no controls,
 * refresh actions, or exit options are provided.
 */
class StoppedFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(ResourceIds.layout.fragment_stopped, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val reasonName = arguments?.getString(ARG_REASON)
        // The stored name may be null when newInstance got null. StopReason.from turns it into the
        // reason whose titleRes and messageRes pick the texts below.
        val reason = StopReason.from(reasonName)
        // orEmpty turns a missing code into an empty string, so the single isBlank check below
        // covers both null and absent values.
        val playerCode = arguments?.getString(ARG_PLAYER_CODE).orEmpty()

        // Logs both the raw name and the resolved reason, so a name that resolved unexpectedly can
        // be told apart in the log.
        Log.i(TAG, "player stopped — reason='$reasonName' resolved=$reason code=$playerCode")

        view.findViewById<ImageView>(ResourceIds.id.stoppedLogo)
            .also { BrandingLogo.apply(it) }
        view.findViewById<TextView>(ResourceIds.id.stoppedTitle)
            .setText(reason.titleRes)
        view.findViewById<TextView>(ResourceIds.id.stoppedMessage)
            .setText(reason.messageRes)

        // The player code is hidden entirely when none was supplied.
        view.findViewById<TextView>(ResourceIds.id.stoppedPlayerCode).apply {
            // isBlank also hides codes made only of whitespace, such as "  ".
            if (playerCode.isBlank()) {
                visibility = View.GONE
            } else {
                // The code is inserted as the format argument of the stop_player_code string
                // resource.
                text = getString(ResourceIds.string.stop_player_code, playerCode)
            }
        }
    }

    companion object {
        private const val TAG = "StoppedFragment"
        private const val ARG_REASON = "reason"
        private const val ARG_PLAYER_CODE = "player_code"

        /**
         * Creates a new instance of [StoppedFragment] using the provided
         * stop reason string and optional player code.
         *
         * @param reason Stop reason string
         * (mapped to localized UI content).
         * @param playerCode Optional diagnostic code;
         * hidden when null or blank.
         * @return A configured instance of [StoppedFragment].
         */
        fun newInstance(reason: String?, playerCode: String?): StoppedFragment {
            val fragment = StoppedFragment()
            val args = Bundle()
            // Both values may be null; putString stores the null as given and onViewCreated
            // handles it on read.
            args.putString(ARG_REASON, reason)
            args.putString(ARG_PLAYER_CODE, playerCode)
            fragment.arguments = args
            return fragment
        }
    }
}
