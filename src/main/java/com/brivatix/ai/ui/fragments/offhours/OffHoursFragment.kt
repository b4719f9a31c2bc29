/*
 * Renders the screen shown outside working hours, either as a text message with an optional
 * reopening time or as a local image or looping video. newInstance flattens a
 * WorkingHours.State.Closed into argument strings and a long, and onViewCreated rebuilds the mode
 * from them. It then calls showMessage, which formats the reopening time through describeOpening
 * and noon, or showContent, which resolves the file asynchronously. Any other mode leaves the
 * layout as inflated. The only state held is the ExoPlayer, which showContent creates and
 * onDestroyView releases.
 */
package com.brivatix.ai.ui.fragments.offhours

import android.net.Uri
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.Coil
import coil.request.ImageRequest
import com.brivatix.ai.ResourceIds
import com.brivatix.ai.data.settings.BrandingLogo
import com.brivatix.ai.data.settings.OffHoursMedia
import com.brivatix.ai.data.settings.WorkingHours
import com.brivatix.ai.domain.OffHoursContent
import kotlinx.coroutines.launch
import android.os.Bundle
import java.io.File
import java.util.Calendar

/**
 * The off-hours screen: branded "we're closed, back at …" messaging, or a special media
 * file (image/video).
 */
class OffHoursFragment : Fragment() {

    companion object {
        private const val TAG = "OffHoursFragment"

        // Argument keys
        private const val ARG_MODE = "mode"
        private const val ARG_MESSAGE = "message"
        private const val ARG_OPENS_AT = "opens_at" // epoch millis; 0 = unknown
        private const val ARG_CONTENT_ID = "content_id"
        private const val ARG_CONTENT_KIND = "content_kind"
        private const val ARG_CONTENT_URL = "content_url"

        fun newInstance(state: WorkingHours.State.Closed): OffHoursFragment =
            OffHoursFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_MODE, state.mode.wire)
                    putString(ARG_MESSAGE, state.message)
                    // A null opensAt is stored as 0, and onViewCreated turns it back into null
                    // with takeIf. This means any stored value of 0 or less is also treated as
                    // unknown.
                    putLong(ARG_OPENS_AT, state.opensAt ?: 0L)
                    putString(ARG_CONTENT_ID, state.content?.id)
                    putString(ARG_CONTENT_KIND, state.content?.kind)
                    putString(ARG_CONTENT_URL, state.content?.url)
                }
            }
    }

    /**
     * Set only once a video starts, and kept so that onDestroyView can release it.
     */
    private var player: ExoPlayer? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(ResourceIds.layout.fragment_off_hours, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        val mode = WorkingHours.Mode.from(args.getString(ARG_MODE))
        Log.i(TAG, "off-hours screen: $mode")
        when (mode) {
            WorkingHours.Mode.MESSAGE -> showMessage(
                view,
                args.getString(ARG_MESSAGE).orEmpty(),
                args.getLong(ARG_OPENS_AT, 0L).takeIf { it > 0L },
            )
            WorkingHours.Mode.CONTENT -> showContent(
                view,
                OffHoursContent(
                    id = args.getString(ARG_CONTENT_ID),
                    kind = args.getString(ARG_CONTENT_KIND),
                    url = args.getString(ARG_CONTENT_URL),
                ),
            )
            else -> Unit
        }
    }

    private fun showMessage(view: View, message: String, opensAt: Long?) {
        view.findViewById<View>(ResourceIds.id.offHoursMessageGroup).visibility = View.VISIBLE
        BrandingLogo.apply(view.findViewById(ResourceIds.id.offHoursLogo))
        view.findViewById<TextView>(ResourceIds.id.offHoursMessage).text = message
        val opensAtView = view.findViewById<TextView>(ResourceIds.id.offHoursOpensAt)
        // Without a reopening time, the line is hidden entirely rather than left blank.
        if (opensAt == null) {
            opensAtView.visibility = View.GONE
        } else {
            opensAtView.text = describeOpening(opensAt)
        }
    }

    /** Describes the opening time relative to today's date. */
    private fun describeOpening(opensAt: Long): String {
        val time = DateFormat.getTimeFormat(requireContext()).format(opensAt)
        val day = Calendar.getInstance().apply { timeInMillis = opensAt }
        // Both calendars are moved to noon on their own day before subtracting, and the difference
        // is rounded, so a 23- or 25-hour day around a daylight-saving change still counts as one
        // day. For example, if now is 22:00 and opensAt is 09:00 the next day, both become noon,
        // giving exactly 86,400,000 ms, daysAway 1 and the "tomorrow" string.
        val daysAway = Math.round(
            (noon(day) - noon(Calendar.getInstance())) / 86_400_000.0,
        ).toInt()
        // Any other value, including negative days or openings a week or more away, falls back to
        // the weekday name. An opening eight days out therefore reads the same as one a day away.
        return when (daysAway) {
            0 -> getString(ResourceIds.string.off_hours_opens_today, time)
            1 -> getString(ResourceIds.string.off_hours_opens_tomorrow, time)
            else -> getString(
                ResourceIds.string.off_hours_opens_on,
                DateFormat.format("EEEE", day).toString(),
                time,
            )
        }
    }

    /**
     * Returns the epoch millis of noon on the calendar's day. It works on a clone, so the caller's
     * calendar is left unchanged.
     */
    private fun noon(calendar: Calendar): Long =
        (calendar.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 12)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    /**
     * Show the off-hours media from its local file. An unavailable file leaves the
     * screen black.
     */
    @OptIn(UnstableApi::class)
    private fun showContent(view: View, content: OffHoursContent) {
        // The coroutine is bound to the view lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val file = OffHoursMedia.localFile(requireContext(), content)
            if (file == null) {
                Log.w(TAG, "off-hours content unavailable — showing black")
                return@launch
            }
            if (OffHoursMedia.isVideo(content)) {
                val video = view.findViewById<PlayerView>(ResourceIds.id.offHoursVideo)
                video.visibility = View.VISIBLE
                val exo = ExoPlayer.Builder(requireContext()).build()
                video.player = exo
                // REPEAT_MODE_ONE loops the single media item until the player is released.
                exo.repeatMode = Player.REPEAT_MODE_ONE
                exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                exo.prepare()
                exo.play()
                player = exo
            } else {
                val image = view.findViewById<ImageView>(ResourceIds.id.offHoursImage)
                image.visibility = View.VISIBLE
                // Coil loads and decodes the file off the main thread, then sets the result on the
                // image view.
                Coil.imageLoader(image.context).enqueue(
                    ImageRequest.Builder(image.context).data(file).target(image).build(),
                )
            }
        }
    }

    override fun onDestroyView() {
        // Releasing frees the player's resources. Clearing the field keeps a later onDestroyView
        // from releasing the same player twice.
        player?.release()
        player = null
        super.onDestroyView()
    }
}
