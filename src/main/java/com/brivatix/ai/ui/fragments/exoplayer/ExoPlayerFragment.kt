/*
 * Plays one local media item in a full-screen PlayerView with no controls, and repeats it by
 * seeking to the start whenever it ends. The player is built once per view in onCreateView, using
 * a renderers factory passed through SafeVideoMode and with video tracks capped at 1920x1080.
 * onResume loads and starts the item, and onStop and onDestroyView release the player through a
 * guarded releasePlayer. A KioskCoverage listener, registered in onResume and removed in onStop,
 * pauses playback while covering is true. Playback errors are reported through ExoPlayerHelper,
 * may delete the local file, and then move to the next item either at once or after three seconds.
 */
package com.brivatix.ai.ui.fragments.exoplayer

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.brivatix.ai.R
import com.brivatix.ai.data.AnimUtils
import com.brivatix.ai.data.kiosk.KioskCoverage
import com.brivatix.ai.domain.DefaultSettings
import com.brivatix.ai.ui.fragments.BaseFragment
import com.brivatix.ai.utils.FileUtils
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job

/**
 * The fragment is its own Player.Listener: createPlayer registers it and releasePlayer removes it.
 */
@androidx.annotation.OptIn(UnstableApi::class)
@AndroidEntryPoint(BaseFragment::class)
class ExoPlayerFragment : Hilt_ExoPlayerFragment(), Player.Listener {

    private lateinit var mExoPlayer: ExoPlayer
    private lateinit var mPlayerView: PlayerView

    /**
     * Set by releasePlayer so that a second call, such as onDestroyView after onStop, does
     * nothing, and checked by kioskListener so it never drives a released player; onCreateView and
     * onResume clear it.
     */
    private var isReleased = false
    private var durationJob: Job? = null

    private val kioskListener: (Boolean) -> Unit = { covering ->
        if (this::mExoPlayer.isInitialized && !isReleased) {
            if (covering) mExoPlayer.pause() else mExoPlayer.play()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.vlc_player_fragment, container, false)
        // mPlayerView must be assigned before applyVideoFit runs, because that method writes
        // mPlayerView.resizeMode and would throw on the uninitialized lateinit.
        mPlayerView = view.findViewById(R.id.surface)
        applyVideoFit(media?.settings?.ratio)

        buildPlayer()
        mPlayerView.useController = false
        isReleased = false
        return view
    }

    private fun buildPlayer() {
        val renderersFactory = SafeVideoMode.apply(DefaultRenderersFactory(requireContext()))
        mExoPlayer = ExoPlayer.Builder(requireContext())
            .setRenderersFactory(renderersFactory)
            .build()
        // Keeps the other selection parameters and only limits video track selection to at most
        // MAX_VIDEO_WIDTH by MAX_VIDEO_HEIGHT.
        mExoPlayer.trackSelectionParameters = mExoPlayer.trackSelectionParameters
            .buildUpon()
            .setMaxVideoSize(MAX_VIDEO_WIDTH, MAX_VIDEO_HEIGHT)
            .build()
        mPlayerView.player = mExoPlayer
    }

    private fun applyVideoFit(ratio: String?) {
        // The three listed ratio names use ZOOM, which keeps the aspect ratio and crops the
        // overflow; any other value, including null, uses FILL, which stretches the video to the
        // view.
        val resizeMode = when (ratio) {
            "zoom_to_fill", "crop_to_fill_region", "fill_region" ->
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
        mPlayerView.resizeMode = resizeMode
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releasePlayer()
        Log.d(TAG, "onDestroyView")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnimUtils.applyTransition(view, media?.settings?.transition)
    }

    private fun applyDefaultSettings(settings: DefaultSettings) {
        val view = requireView()
        AnimUtils.applyTransition(view, settings.transition)
        Log.d(TAG, "transition ${settings.transition}")
        setVolumeForExoPlayer(settings.volume.toInt())
        applyVideoFit(media?.settings?.ratio)
    }

    override fun onStop() {
        super.onStop()
        // The kiosk listener is removed before release; if a callback still arrives afterwards,
        // the isReleased flag makes it skip the player.
        KioskCoverage.removeListener(kioskListener)
        releasePlayer()
        cancelDuration()
    }

    override fun onResume() {
        super.onResume()
        // A player released in onStop while the view was kept is built again here.
        if (isReleased) buildPlayer()
        // Clearing the flag here lets the next onStop or onDestroyView run releasePlayer again.
        isReleased = false
        createPlayer()
        KioskCoverage.addListener(kioskListener)
    }

    private fun createPlayer() {
        // Nothing is loaded while media is null.
        media?.let { m ->
            val mediaUrl = m.mediaUrl
            val mediaItem = MediaItem.fromUri(FileUtils.getFilePath(mediaUrl, requireActivity()))
            mExoPlayer.setMediaItem(mediaItem)
            mExoPlayer.addListener(this)
            mExoPlayer.prepare()
            // An item that starts while covered stays paused until kioskListener receives false.
            if (!KioskCoverage.covering) mExoPlayer.play()
            // Volume is set only when the settings carry one; otherwise the player keeps its
            // default.
            m.settings?.volume?.let { setVolumeForExoPlayer(it) }
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        onExoPlayerStateChanged(playbackState)
    }

    // Errors the helper reports as not worth retrying skip to the next item at once; any other error moves on
    // after a 3 second delay, unless the zone has moved on by then.
    override fun onPlayerError(error: PlaybackException) {
        val videoName = readableFileName(media?.mediaUrl)
        val skipImmediately = ExoPlayerHelper.handleExoError(error, logManager, videoName)
        // The file is checked for deletion whether the skip is immediate or delayed.
        discardUnusableLocalFile(error)
        if (skipImmediately) {
            Log.w(TAG, "Skipping immediately: ${error.errorCodeName} (${error.message})")
            playNextMedia()
        } else {
            Handler(Looper.getMainLooper()).postDelayed({ if (isAdded) playNextMedia() }, 3000)
        }
    }

    // Delete a local file that ExoPlayer could not open or parse, so the next sync downloads it again.
    // Each media URL is deleted at most once per process.
    private fun discardUnusableLocalFile(error: PlaybackException) {
        // Only a missing file and a malformed container or manifest count; network and decoder
        // errors leave the file in place.
        val deletable = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> true
            else -> false
        }
        if (!deletable) return
        val mediaUrl = media?.mediaUrl ?: return
        // add returns false when the URL is already present, so a file that fails again after
        // being downloaded again stays on disk.
        if (!discardedUrls.add(mediaUrl)) {
            Log.w(TAG, "Already discarded once this session, leaving it alone: $mediaUrl")
            return
        }
        // A failure in path lookup, in requireContext on a detached fragment, or in delete is only
        // logged, so onPlayerError still goes on to the next item.
        try {
            val file = File(FileUtils.getFilePath(mediaUrl, requireContext()))
            if (file.exists()) {
                // The length is read before delete, when the file still has it.
                val size = file.length()
                if (file.delete()) {
                    Log.w(TAG, "Deleted unusable media file (${error.errorCodeName}, $size bytes): ${file.name} " +
                        "— it will be re-downloaded on the next sync")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not delete unusable media file", e)
        }
    }

    private fun onExoPlayerStateChanged(state: Int) {
        when (state) {
            Player.STATE_IDLE -> Log.d(TAG, "Player is idle.")
            Player.STATE_BUFFERING -> Log.d(TAG, "Player is buffering.")
            Player.STATE_READY -> Log.d(TAG, "Player is ready.")
            Player.STATE_ENDED -> {
                Log.d(TAG, "video end reached !!!")
                // playWhenReady stays true, so seeking to 0 after the end starts the item again
                // and it loops.
                mExoPlayer.seekTo(0)
            }
        }
    }

    private fun releasePlayer() {
        if (!isReleased) {
            isReleased = true
            Log.d(TAG, "Releasing player...")
            try {
                // The listener is removed first so that callbacks raised during release do not
                // reach this fragment.
                mExoPlayer.removeListener(this)
                mExoPlayer.clearVideoSurface()
                mExoPlayer.release()
            } catch (e: Exception) {
                Log.e(TAG, "Error releasing player: ${e.message}", e)
            }
        }
    }

    /**
     * Sets the volume for the ExoPlayer.
     * The value should be in the range of 0 (mute) to 100 (full volume).
     *
     * @param volume The desired volume level (0-100).
     */
    private fun setVolumeForExoPlayer(volume: Int) {
        // Ensure the volume is within the correct range (0-100)
        val clampedVolume = volume.coerceIn(0, 100)
        // ExoPlayer's volume is between 0.0f (mute) and 1.0f (full volume), so we normalize the input
        val normalizedVolume = clampedVolume / 100f
        // Set the volume in ExoPlayer (in range 0.0f to 1.0f)
        mExoPlayer.setVolume(normalizedVolume)
        mExoPlayer.setVolume(normalizedVolume)
        // For example, an input of 150 is applied as 1.0f and logged as 100%, and -5 becomes 0.0f.
        Log.d(TAG, "Volume set to: $clampedVolume%")
    }

    private fun cancelDuration() {
        // Does nothing while durationJob is null.
        durationJob?.cancel()
    }

    /**
     * The last path segment of [mediaUrl] without its query string, URL-decoded and with any leading UUID
     * prefixes removed, or null when nothing is left.
     */
    private fun readableFileName(mediaUrl: String?): String? {
        if (mediaUrl == null) return null
        // Strip the query string before taking the last path segment.
        val base = mediaUrl.substringBefore('?').substringAfterLast('/')
        if (base.isBlank()) return null
        // A malformed percent escape makes decode throw, and the undecoded segment is used
        // instead.
        val decoded = runCatching { java.net.URLDecoder.decode(base, "UTF-8") }.getOrDefault(base)
        // Example: ".../123e4567-e89b-12d3-a456-426614174000-promo%20clip.mp4?v=2" gives "promo
        // clip.mp4"; repeated UUID prefixes are all removed, and a name made only of a UUID ends
        // up null.
        val stripped = decoded.replace(Regex("^(?:[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}-?)+"), "").trim()
        return stripped.ifEmpty { null }
    }

    companion object {
        private const val TAG = "ExoPlayerFragment"
        // Media URLs whose local file was already deleted in this process, shared across instances.
        private val discardedUrls: MutableSet<String> =
            Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
        private const val MAX_VIDEO_WIDTH = 1920
        private const val MAX_VIDEO_HEIGHT = 1080
    }
}
