/*
 * Builds the user-facing line for a failed download. It takes the URL's last path segment, decodes
 * percent escapes, strips leading UUIDs and quotes what remains, using a generic phrase when
 * nothing is left.
 */
package com.brivatix.ai.data.downloader

import java.net.URLDecoder

/**
 * Turns a download URL into the sentence shown when a file could not be downloaded.
 *
 * Pure: no Android types, no state — every rule is a plain string transformation.
 */
object DownloadFailureLine {

    const val MAX_LINES = 10

    /**
     * One or more leading UUIDs, each optionally followed by `-` or `_`. Only the leading
     * run is stripped; dashes further into the name stay.
     */
    private val UUID_PREFIXES =
        Regex("^(?:[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}[-_]?)+")

    /**
     * The line shown for a file that could not be downloaded. "a media file" stands in when no
     * readable name is left, so no empty quote pair is shown.
     */
    fun campaign(url: String): String =
        "A file could not be downloaded: ${quoted(url)}. " +
                "The screen cannot play it meanwhile and tries the download again at the next update."

    /** The file's own name, cleaned - or null when there is nothing worth showing. */
    fun readableName(url: String): String? {
        // Last path segment, without fragment, query or trailing slashes.
        val path = url.substringBefore('#').substringBefore('?').trimEnd('/').substringAfterLast('/')

        val decoded = try {
            // A literal + is escaped first because URLDecoder turns + into a space; this way
            // clip+1.mp4 stays clip+1.mp4.
            URLDecoder.decode(path.replace("+", "%2B"), "UTF-8")
        } catch (e: Exception) {
            // A malformed escape such as a lone % makes decode throw, and the raw segment is used
            // instead.
            path
        }

        // Example: a segment made of one UUID followed by _promo.mp4 becomes promo.mp4, while a
        // segment that is only a UUID becomes empty and yields null.
        return decoded.replace(UUID_PREFIXES, "").trim().takeIf { it.isNotEmpty() }
    }

    private fun quoted(url: String): String = readableName(url)?.let { "\"$it\"" } ?: "a media file"
}
