/*
 * Builds renderer settings shared by every player: decoder fallback is always on, and the optional
 * selector lists software decoders first. Example: platform order [hardware A, software B,
 * hardware C] becomes [B, A, C], because the false keys of !softwareOnly sort first and the stable
 * sort keeps each group's order.
 */
package com.brivatix.ai.ui.fragments.exoplayer

import androidx.annotation.OptIn
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.brivatix.ai.data.settings.PlayerConfig

/**
 * The safe video mode, shared so every renderer that uses it builds it the same way:
 * decoder fallback is on, and software decoders are ordered before hardware ones.
 */
@OptIn(androidx.media3.common.util.UnstableApi::class)
object SafeVideoMode {

    /** Returns software decoders first, followed by hardware ones. */
    private val preferSoftware = MediaCodecSelector { mimeType, requiresSecure, requiresTunnel ->
        MediaCodecUtil.getDecoderInfos(mimeType, requiresSecure, requiresTunnel)
            .sortedWith(compareBy { !it.softwareOnly })
    }

    /** Enables decoder fallback and, when [PlayerConfig.safeVideoMode] is on, the software-first selector. */
    fun apply(factory: DefaultRenderersFactory): DefaultRenderersFactory =
        factory
            .setEnableDecoderFallback(true)
            .apply {
                // The setting is read each time apply runs, so a change only affects factories
                // built afterwards.
                if (PlayerConfig.safeVideoMode) {
                    setMediaCodecSelector(preferSoftware)
                }
            }
}
