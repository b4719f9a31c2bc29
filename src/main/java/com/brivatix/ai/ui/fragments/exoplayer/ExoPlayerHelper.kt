/*
 * Turns a Media3 PlaybackException into one plain-language log line and a decision on whether to
 * skip the playlist item. handleExoError takes the error code, the message and the cause type from
 * the exception and passes them to read, which picks a Reading. details then adds the code name
 * and a trimmed message to the line. Before anything is logged, a decoder error that arrives
 * within the grace window after CodecMemoryGuard restarted playback is dropped and never causes a
 * skip. read and details take only plain values, so they can be run without a real exception.
 */
package com.brivatix.ai.ui.fragments.exoplayer

import android.media.MediaCodec
import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import com.brivatix.ai.data.diagnostics.CodecMemoryGuard
import com.brivatix.ai.utils.LogLevel
import com.brivatix.ai.utils.LogQueueManager

object ExoPlayerHelper {
    private const val TAG = "ExoPlayerHelper"

    /**
     * A decoder error that arrives no more than this long after [CodecMemoryGuard] restarted
     * playback is not reported as an unplayable video.
     */
    private const val RESTART_GRACE_MS = 20_000L

    /**
     * What the error means and what happens next, in plain words, for the log line.
     *
     * [skipNow] says whether the caller should move to the next playlist item right away.
     * [decoderStopped] marks errors where the media codec itself failed.
     */
    internal data class Reading(
        val what: String,
        val next: String,
        val level: LogLevel,
        val skipNow: Boolean,
        val decoderStopped: Boolean
    )

    /** What an error means in plain words, what happens next, how urgent it is, whether the item is
     *  skipped, and whether the decoder itself stopped. Input is only the platform's error.
     */
    internal fun read(
        errorCodeValue: Int,
        message: String,
        decoderInitFailed: Boolean,
        codecRecoverable: Boolean?
    ): Reading {
        // Capability strings in the error message.
        val unsupported = message.contains("EXCEEDS_CAPABILITIES", ignoreCase = true) ||
            message.contains("exceeds capabilities", ignoreCase = true)
        /**
         * Branches are tried from top to bottom and the first match wins, so their order matters.
         * A DECODER_INIT_FAILED error with a recoverable cause gets the retry reading even when
         * decoderInitFailed is also true. A codec error with a known recoverable flag is classed
         * before the capability strings are checked, so "exceeds capabilities" in its message has
         * no effect.
         */
        return when {
            // Codec reports the error as recoverable.
            errorCodeValue == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED &&
                codecRecoverable == true ->
                Reading(
                    "the screen's video decoder hiccuped while starting it.",
                    "The player is retrying.",
                    LogLevel.INFO, skipNow = false, decoderStopped = true
                )
            // Reached only when the codec did not report itself recoverable. decoderStopped stays
            // false here, so this case never enters the memory-guard grace check and is always
            // logged and skipped.
            errorCodeValue == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED &&
                decoderInitFailed ->
                Reading(
                    "this screen cannot play this video's format or resolution.",
                    "It was skipped. Re-export it as 1080p H.264 MP4 to play it here.",
                    LogLevel.ERROR, skipNow = true, decoderStopped = false
                )
            // Same code without a DecoderInitializationException cause. decoderStopped is true, so
            // a recent restart can still hold back the skip.
            errorCodeValue == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ->
                Reading(
                    "the screen's video decoder could not start for it.",
                    "It was skipped.",
                    LogLevel.ERROR, skipNow = true, decoderStopped = true
                )
            // Network failures never skip the item, and the caller gets false.
            errorCodeValue == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                errorCodeValue == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                Reading(
                    "the video could not be loaded over the network.",
                    "The player moves on and tries it again next time.",
                    LogLevel.WARNING, skipNow = false, decoderStopped = false
                )
            errorCodeValue == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ->
                Reading(
                    "the video file on the screen is damaged or incomplete.",
                    "It was skipped and will be downloaded again.", LogLevel.ERROR,
                    skipNow = true, decoderStopped = false
                )
            // codecRecoverable is null unless the cause is a MediaCodec.CodecException, so this
            // branch and the next one only catch codec exceptions that carry some other error
            // code.
            codecRecoverable == true ->
                Reading(
                    "the screen's video decoder hiccuped.",
                    "The player is retrying.", LogLevel.INFO,
                    skipNow = false, decoderStopped = true
                )
            codecRecoverable == false ->
                Reading(
                    "the screen's video decoder stopped while playing it.",
                    "It was skipped.", LogLevel.ERROR,
                    skipNow = true, decoderStopped = true
                )
            unsupported ->
                Reading(
                    "the video's resolution or format is beyond what this screen can play.",
                    "It was skipped. Re-export it as 1080p H.264 MP4 to play it here.",
                    LogLevel.ERROR, skipNow = true, decoderStopped = false
                )
            // Renderer names in the message catch decoder failures reported under other codes.
            // Unlike the codecRecoverable == false branch, this one logs a warning and does not
            // skip.
            errorCodeValue ==
                PlaybackException.ERROR_CODE_DECODING_FAILED ||
                message.contains("MediaCodecVideoRenderer", ignoreCase = true) ||
                message.contains("MediaCodecAudioRenderer", ignoreCase = true) ->
                Reading(
                    "the screen's video decoder stopped while playing it.",
                    "The player moved on to the next item.", LogLevel.WARNING,
                    skipNow = false, decoderStopped = true
                )
            else ->
                Reading(
                    "the video could not be played.",
                    "The player moved on to the next item.", LogLevel.ERROR,
                    skipNow = false, decoderStopped = false
                )
        }
    }

    /**
     * Short technical tail for the log line: the error code name plus the message up to its
     * format dump, trimmed and cut to 120 characters.
     */
    internal fun details(codeName: String, message: String): String {
        // Example: "Decoder failed, format=Format(id=1, ...)" becomes "Decoder failed". A message
        // without ", format=" is kept whole before it is trimmed and cut at 120 characters.
        val technical = message.substringBefore(", format=").trim().take(120)
        // An empty or blank message adds no parentheses, giving for example "Details:
        // ERROR_CODE_DECODING_FAILED."
        val extra = if (technical.isEmpty()) "" else " ($technical)"
        return "Details: $codeName$extra."
    }

    /**
     * Log an ExoPlayer error in plain words, and tell the caller whether this particular item
     * should be skipped right away.
     *
     * [logManager] receives one line per failed item, at the level the error reading gives.
     *
     * Returns `true` when the caller should move on to the next playlist item; returns `false`
     * when it should not skip. Naming the video shows which item failed.
     */
    fun handleExoError(
        error: PlaybackException,
        logManager: LogQueueManager,
        videoName: String? = null
    ): Boolean {
        val errorMessage = error.message.orEmpty()
        // Decoder init failure, and whether a codec error reports itself as recoverable.
        val cause = error.cause
        val decoderInitFailed = cause is MediaCodecRenderer.DecoderInitializationException
        // Null when the cause is not a MediaCodec.CodecException, and read then treats the error
        // as neither recoverable nor unrecoverable.
        val codecRecoverable =
            (cause as? MediaCodec.CodecException)?.isRecoverable
        val reading = read(
            error.errorCode, errorMessage, decoderInitFailed, codecRecoverable
        )

        // Every error goes to logcat with its stack trace, including the ones held back below.
        Log.e(TAG, "playback error ${error.errorCodeName}: $errorMessage", error)

        // A decoder failure shortly after the memory guard restarted playback is not
        // reported as a failure of the file.
        if (
            reading.decoderStopped &&
            CodecMemoryGuard.restartedWithin(RESTART_GRACE_MS)
        ) {
            // Only the first error that claims the report logs the notice.
            if (CodecMemoryGuard.claimInterruptionReport()) {
                Log.i(
                    TAG,
                    "Videos on screen restarted for a moment while the player freed memory; " +
                        "playback carries on"
                )
            }
            // A held-back error returns false even when the reading says skipNow, and nothing is
            // written to logManager.
            return false
        }

        // A null or blank name falls back to "A video". A name such as " Promo " becomes Video
        // "Promo".
        val name = videoName?.trim()?.takeIf { it.isNotEmpty() }?.let { "Video \"$it\"" } ?: "A video"
        logManager.addLog(
            "player_logs",
            "$name could not be played: ${reading.what} ${reading.next} " +
                details(error.errorCodeName, errorMessage),
            reading.level,
            ""
        )
        // From here on only the reading decides the skip: true for damaged files, unplayable
        // formats and unrecoverable codec failures.
        return reading.skipNow
    }
}
