/*
 * Speaks text lines on the device through the platform TextToSpeech engine, binding to it only
 * when it is first needed. A phrase that arrives before the engine is ready waits in a capped hold
 * queue and is replayed once binding succeeds. A failed bind starts a one-minute pause in which
 * phrases are dropped. All shared state is changed on the main thread through Handler posts,
 * including the engine's init callback. Each phrase is tagged with an owner so that a stop request
 * only affects that owner's speech.
 */
package com.brivatix.ai.data.tts

import android.content.Context
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Device-local text-to-speech through the platform [TextToSpeech] engine.
 */
@Singleton
class PlayerTtsEngine @Inject constructor(
    private val context: Context,
) {
    /**
     * The bound engine, or null before the first init. Only init replaces it, and every call on it
     * runs on the main thread.
     */
    private var tts: TextToSpeech? = null
    /**
     * Once set, init returns at once and speak sends phrases straight to enqueue instead of
     * holding them.
     */
    @Volatile private var ready = false
    /**
     * True from the start of init until its callback runs, so that repeated calls build only one
     * TextToSpeech.
     */
    @Volatile private var binding = false
    /**
     * Wall-clock time (ms) at which the last bind attempt failed, or 0 for none. [init] won't
     * retry inside [RETRY_AFTER_MS].
     */
    @Volatile private var failedAt: Long = 0
    /**
     * The last locale that setLanguage accepted. It stays null until one is accepted and lets
     * applyLanguage skip repeat switches.
     */
    private var currentLocale: Locale? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Source of the utterance ids "sx-1", "sx-2" and so on that appear in the progress logs.
     */
    private val utteranceIds = AtomicInteger()

    /**
     * Phrases that arrived while the engine was still initialising; they are spoken in order
     * the moment init completes.
     *
     * Each entry carries its arrival time so stale phrases are dropped rather than replayed.
     * Capped at [MAX_PENDING]; the oldest entry makes room for a new one.
     */
    private val pending = ArrayDeque<PendingUtterance>()

    /**
     * The requestedAt value comes from System.currentTimeMillis when the phrase is held, and
     * drainPending compares it with the drain time.
     */
    private data class PendingUtterance(
        val owner: String,
        val text: String,
        val locale: Locale?,
        val requestedAt: Long,
    )

    /**
     * Lazily start the TTS binding.
     * Safe to call repeatedly; a no-op once ready, while binding, or inside the failure
     * grace period. There is no permanent failure state — see [RETRY_AFTER_MS].
     */
    fun init() {
        // These early returns make init safe to call again while a bind is in progress or after it
        // has finished.
        if (ready || binding) return
        // For example, after a failure at t=0, a call at t=30000 returns here, and a call at
        // t=60000 rebinds.
        if (inFailureBackoff()) return
        // Tear down any stale engine reference from a previous failed attempt so we don't
        // hold onto a half-initialised binding.
        tts?.let { runCatching { it.shutdown() } }
        tts = null
        // Clearing the failure time ends the backoff for this attempt, before binding is flagged.
        failedAt = 0
        binding = true
        Log.i(TAG, "binding to the platform TTS engine")
        // The constructor starts an asynchronous bind and reports a status to this listener later.
        tts = TextToSpeech(context) { status ->
            // The init callback may arrive off the main thread; the shared state and every
            // `tts` call are confined to the main thread, so the completion is posted there.
            main.post {
                // Cleared on both outcomes so that a later init can try again once the backoff
                // ends.
                binding = false
                if (status == TextToSpeech.SUCCESS) {
                    tts?.let { engine ->
                        engine.setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build(),
                        )
                        // The listener only logs, keyed by the ids that enqueue builds.
                        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                            override fun onStart(utteranceId: String?) {
                                Log.i(TAG, "speaking $utteranceId")
                            }
                            override fun onDone(utteranceId: String?) {
                                Log.i(TAG, "finished $utteranceId")
                            }
                            @Deprecated("required by the interface on older API levels")
                            override fun onError(utteranceId: String?) {
                                Log.e(TAG, "utterance $utteranceId failed")
                            }
                            override fun onError(utteranceId: String?, errorCode: Int) {
                                Log.e(TAG, "utterance $utteranceId failed with code $errorCode")
                            }
                        })
                    }
                    ready = true
                    // Reading the engine name is wrapped in runCatching because it is used only in
                    // the log line.
                    val engine = runCatching { tts?.defaultEngine }.getOrNull()
                    Log.i(TAG, "TTS ready (engine=$engine)")
                    // Held phrases are spoken in the order they arrived, behind anything already
                    // queued on the engine.
                    drainPending()
                } else {
                    // Starts the backoff. For the next RETRY_AFTER_MS, speak logs and drops
                    // phrases instead of holding them.
                    failedAt = System.currentTimeMillis()
                    // Drop the held phrases; no engine can speak them.
                    pending.clear()
                    Log.e(
                        TAG,
                        "TTS init failed with status=$status — is a default engine set " +
                            "(settings get secure tts_default_synth)? retrying in ${RETRY_AFTER_MS / 1000}s",
                    )
                }
            }
        }
    }

    /**
     * True while a recent init failed and we're within the retry grace period.
     */
    private fun inFailureBackoff(): Boolean {
        val at = failedAt
        // A stored time of 0 means no failure has been recorded, so the check fails at once.
        return at > 0 && System.currentTimeMillis() - at < RETRY_AFTER_MS
    }

    /**
     * Speak a line, applying the optional locale per utterance. May be called from any thread;
     * the whole body is posted to the main thread.
     *
     * Binding is lazy: while the engine is not ready the phrase waits in [pending] and is
     * spoken the instant the engine is ready. [owner] tags the phrase so [stopIfOwner] only
     * cancels its own.
     */
    fun speak(owner: String, text: String?, locale: String?) {
        // Null, empty or whitespace-only text returns here without posting anything.
        val value = text?.trim().orEmpty()
        if (value.isEmpty()) return
        // The locale tag is parsed on the caller's thread, and only the result crosses to the main
        // thread.
        val parsed = parseLocale(locale)
        main.post {
            // The owner is recorded even when the phrase is held or dropped below.
            lastOwner = owner
            if (ready) {
                enqueue(value, parsed)
            } else if (inFailureBackoff()) {
                // The engine recently failed to bind and cannot speak until the grace
                // period lapses.
                Log.w(TAG, "TTS unavailable — dropping \"${value.take(60)}\"")
            } else {
                // With 8 phrases already held, a ninth phrase evicts the oldest one.
                if (pending.size >= MAX_PENDING) pending.removeFirst()
                pending.addLast(PendingUtterance(owner, value, parsed, System.currentTimeMillis()))
                Log.i(TAG, "TTS still binding — holding \"${value.take(40)}\" (${pending.size} queued)")
                // If a bind is already running, the phrase simply waits for its callback.
                if (!binding) init()
            }
        }
    }

    /**
     * Stop the current utterance — but only if [owner] triggered it. Held phrases of [owner]
     * are dropped as well.
     */
    fun stopIfOwner(owner: String) {
        // Posting keeps this call in order behind any earlier speak posts on the same handler.
        main.post {
            // Drop this owner's held phrases.
            pending.removeAll { it.owner == owner }
            // Only the owner of the most recent speak call can stop the engine. The platform stop
            // also discards the utterances that are queued behind the current one.
            if (lastOwner == owner) {
                lastOwner = null
                try { tts?.stop() } catch (e: Exception) { Log.e(TAG, "stop failed", e) }
            }
        }
    }

    /** Who triggered the current utterance — see [stopIfOwner]. Main-thread-confined. */
    @Volatile private var lastOwner: String? = null

    /**
     * Speak everything the engine could not take while it was binding.
     *
     * Phrases older than [MAX_PENDING_AGE_MS] are skipped. Runs on the main thread (init's
     * completion posts there).
     */
    private fun drainPending() {
        // The time is read once, so every phrase is aged against the same drain moment. For
        // example, a phrase held at t=0 and drained at t=12000 is dropped, while one drained at
        // exactly t=10000 is kept.
        val now = System.currentTimeMillis()
        while (pending.isNotEmpty()) {
            val next = pending.removeFirst()
            if (now - next.requestedAt > MAX_PENDING_AGE_MS) {
                Log.w(TAG, "dropping stale phrase \"${next.text.take(40)}\"")
                continue
            }
            enqueue(next.text, next.locale)
        }
    }

    private fun enqueue(value: String, locale: Locale?) {
        // Without an engine, the phrase is silently discarded.
        val engine = tts ?: return
        if (locale != null) applyLanguage(engine, locale)
        val id = "sx-${utteranceIds.incrementAndGet()}"
        // QUEUE_ADD appends the line after any utterance still playing, so lines play one after
        // another rather than interrupting each other.
        val result = engine.speak(value, TextToSpeech.QUEUE_ADD, null, id)
        if (result != TextToSpeech.SUCCESS) {
            Log.e(TAG, "speak() rejected $id (result=$result)")
        }
    }

    /**
     * Apply [locale], but only change voice when it actually differs — `setLanguage` on
     * every line is unnecessary when consecutive timeline entries share a language.
     */
    private fun applyLanguage(engine: TextToSpeech, locale: Locale) {
        // For example, two consecutive "en-US" lines call setLanguage only once.
        if (locale == currentLocale) return
        val availability = engine.isLanguageAvailable(locale)
        // On a rejected locale, currentLocale is left unchanged, so the next line in the same
        // locale checks availability again.
        if (availability == TextToSpeech.LANG_NOT_SUPPORTED ||
            availability == TextToSpeech.LANG_MISSING_DATA
        ) {
            // No voice for this locale — keep the current voice so the line still speaks.
            Log.e(TAG, "no voice for $locale (availability=$availability) — speaking with the current voice")
            return
        }
        engine.language = locale
        currentLocale = locale
        Log.i(TAG, "voice set to $locale (availability=$availability)")
    }

    /** Parse a BCP-47-ish tag ("en", "zh-TW", "en_US") into a [Locale]; null when absent/blank. */
    private fun parseLocale(tag: String?): Locale? {
        val value = tag?.trim().orEmpty()
        if (value.isEmpty()) return null
        // For example, "zh-TW" and "zh_TW" both split into zh and TW. A tag made only of
        // separators, such as "-", yields no parts and returns null.
        val parts = value.replace('-', '_').split('_').filter { it.isNotBlank() }
        return when (parts.size) {
            0 -> null
            // For example, "EN" becomes a language-only Locale("en"). Any parts after the second
            // are ignored.
            1 -> Locale(parts[0].lowercase(Locale.ROOT))
            else -> Locale(parts[0].lowercase(Locale.ROOT), parts[1].uppercase(Locale.ROOT))
        }
    }

    companion object {
        private const val TAG = "PlayerTtsEngine"
        /** How long to hold off rebinding after an init failure. */
        private const val RETRY_AFTER_MS = 60_000L
        /** Hold-queue cap — see [pending]. */
        private const val MAX_PENDING = 8
        /** A held phrase older than this is dropped rather than replayed when the engine
         *  binds late. */
        private const val MAX_PENDING_AGE_MS = 10_000L
    }
}
