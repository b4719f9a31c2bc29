/*
 * ISO-8601 UTC timestamps with milliseconds, e.g. "2026-07-16T18:00:00.000Z", for the reports the
 * player sends. A new formatter is made per call, so the functions are safe on any thread.
 */
package com.brivatix.ai.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeFormats {

    private const val ISO_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    /** Epoch milliseconds as ISO-8601 UTC; Locale.US keeps the digits Latin. */
    fun iso(epochMs: Long): String =
        SimpleDateFormat(ISO_UTC, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(epochMs))

    /** Like [iso], but null for a missing or unset (zero or negative) time. */
    fun isoOrNull(epochMs: Long?): String? =
        if (epochMs == null || epochMs <= 0L) null else iso(epochMs)

    /** The current time as ISO-8601 UTC. */
    fun nowIso(): String = iso(System.currentTimeMillis())
}
