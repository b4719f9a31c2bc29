/*
 * Shared helpers for the kiosk package: reading JSON text fields, parsing clock times and ISO
 * timestamps, formatting them back, checking that a fetched document matches a payload's version,
 * and building page and log addresses. parseIsoUtc and isoUtc convert between epoch millis and
 * civil dates through KioskWall, so both share its day arithmetic.
 */
package com.brivatix.ai.data.kiosk

import org.json.JSONObject
import java.net.URI
import java.net.URLEncoder
import java.util.Locale

/**
 * 10 MiB, compared against the body's UTF-8 byte length.
 */
const val KIOSK_MAX_DOCUMENT_BYTES = 10_485_760

/** An id made of letters, digits, '_' and '-', at most 80 characters. */
val SAFE_ID = Regex("^[A-Za-z0-9_-]{1,80}$")

internal val DATE_FORMAT = Regex("""^\d{4}-\d{2}-\d{2}$""")

internal val DAY_NAMES = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")

internal val MONTH_NAMES = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

internal fun minutesOf(value: Any?): Int? {
    if (value == null || value === JSONObject.NULL) {
        return null
    }

    // Only the leading H:MM or HH:MM is read, so "09:30:15" gives 570, while "24:00" and "9:60"
    // give null.
    val match = TIME_FORMAT.find(value.toString().trim()) ?: return null
    val hours = match.groupValues[1].toInt()
    val minutes = match.groupValues[2].toInt()
    if (hours > 23 || minutes > 59) {
        return null
    }

    return hours * 60 + minutes
}

private val TIME_FORMAT = """^(\d{1,2}):(\d{2})""".toRegex()

/** A JSON text field as a string, or "" when the key is absent or JSON null. */
internal fun JSONObject.text(key: String): String {
    // isNull is true both for a missing key and for JSON null.
    if (isNull(key)) {
        return ""
    }
    // Numbers and booleans come back as their text form.
    val value = opt(key)?.toString() ?: ""
    return value.trim()
}

/** "HH:MM" for a minute of the day. */
internal fun hhmm(minuteOfDay: Int): String = "%02d:%02d".format(Locale.US, minuteOfDay / 60, minuteOfDay % 60)

/** ISO-8601 date-time with optional seconds, fraction and zone offset. */
private val ISO = """^(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2})(?::(\d{2})(?:\.(\d{1,9}))?)?(Z|[+-]\d{2}:?\d{2})?$""".toRegex()

/**
 * Null when the document is acceptable for [payload], else a short reason.
 */
fun validateKioskDocument(
    payload: KioskPayload,
    body: String,
    maxBytes: Int = KIOSK_MAX_DOCUMENT_BYTES
): String? {
    // Measured in UTF-8 bytes, not characters, so multibyte text reaches the limit sooner.
    if (body.toByteArray(Charsets.UTF_8).size > maxBytes) return "document is over 10 MB"

    val json = try {
        JSONObject(body)
    } catch (_: Exception) {
        return "document is not JSON"
    }

    // The document must belong to the declared version.
    if (json.opt("version_id")?.toString() != payload.versionId) {
        // version_id is compared as text, so a numeric 42 matches a versionId of "42".
        return "document is for another version"
    }

    // Only a schemaVersion is required.
    val document = json.optJSONObject("document")
    // Any non-null value counts, whatever its type.
    if (document == null || !document.has("schemaVersion") || document.isNull("schemaVersion")) {
        return "document has no schemaVersion"
    }

    return null
}

/**
 * An ad-hoc prompt is not allowed over a running session in kiosk mode.
 */
fun kioskPromptAllowed(kioskMode: Boolean, pageState: KioskPageState): Boolean {
    // Outside kiosk mode every state allows a prompt; in kiosk mode only SESSION blocks it.
    return !kioskMode || pageState != KioskPageState.SESSION
}

/**
 * Accepts RFC 3339 at any fraction precision. Anything else is null.
 */
fun parseIsoUtc(value: String?): Long? {
    val m = ISO.find((value ?: "").trim()) ?: return null
    val g = m.groupValues
    val day = KioskWall.epochDayOf(g[1].toInt(), g[2].toInt(), g[3].toInt())
    // Fractions are padded or cut to three digits, so ".5" adds 500 ms and ".123456" adds 123.
    // Example: 14:00:00.5+02:00 subtracts two hours for a UTC time of 12:00:00.500.
    val millis = day * 86_400_000L +
            g[4].toInt() * 3_600_000L +
            g[5].toInt() * 60_000L +
            g[6].ifEmpty { "0" }.toInt() * 1_000L +
            g[7].ifEmpty { "0" }.padEnd(3, '0').take(3).toInt()
    val zone = g[8]
    if (zone.isEmpty() || zone == "Z") return millis

    val sign = if (zone[0] == '-') -1 else 1
    val off = zone.substring(1).replace(":", "")
    // With the colon removed, take(2) and takeLast(2) read both "+05:30" and "+0530".
    val offsetMs = (off.take(2).toInt() * 3_600_000L) + (off.takeLast(2).toInt() * 60_000L)
    return millis - sign * offsetMs
}

/** UTC ISO-8601 with millisecond precision: "2026-07-01T14:00:00.000Z". */
fun isoUtc(epochMillis: Long): String {
    // floorDiv and floorMod keep rem non-negative before the epoch, so no time field goes
    // negative.
    val day = Math.floorDiv(epochMillis, 86_400_000L)
    val rem = Math.floorMod(epochMillis, 86_400_000L)
    val (y, m, d) = KioskWall.civil(day)
    val h = rem / 3_600_000L
    val mi = (rem / 60_000L) % 60
    val s = (rem / 1_000L) % 60
    val ms = rem % 1_000L
    return "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ".format(Locale.US, y, m, d, h, mi, s, ms)
}

/**
 * The address a browser on the kiosk opens. It carries the *runtime* URL as a query parameter.
 */
fun kioskPageUrl(runtimeUrl: String, frontendBase: String): String {
    val base = frontendBase.trimEnd('/')
    // Form encoding turns spaces into '+' and percent-encodes ':' and '/', so the whole URL fits
    // in one parameter.
    val enc = URLEncoder.encode(runtimeUrl, "UTF-8")
    return "$base/kiosk-play?runtime=$enc"
}

/**
 * An address with the query and fragment thrown away, fit for a log.
 */
fun kioskWhere(url: String): String {
    val u = httpUri(url) ?: return "an invalid address"
    // A URI without an explicit port reports -1, so the port is left out.
    val port = if (u.port > 0) ":${u.port}" else ""
    // User info is dropped along with the query and fragment.
    return "${u.scheme}://${u.host}$port${u.path}"
}

internal fun httpUri(url: String): URI? {
    // A malformed string, a scheme other than http or https, or a missing host all give null; the
    // scheme check ignores case.
    return runCatching { URI(url) }.getOrNull()
        ?.takeIf { it.scheme?.lowercase() in setOf("http", "https") && !it.host.isNullOrEmpty() }
}
