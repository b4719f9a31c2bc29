/*
 * Turns a device-details JSON string into an organisation name, an http logo URL and ordered
 * label/value rows. from() parses the root and takes the first nested organisation object found
 * under ORG_KEYS, or else rebuilds one from prefixed root keys. It then extracts name and logo and
 * passes every other entry through the hidden-key filter and flatten(), which descends at most one
 * object level. Rows are sorted by their PREFERRED_ORDER position, and all unlisted keys share the
 * last rank. Any parse failure or absent organisation data yields EMPTY instead of an exception.
 */
package com.brivatix.ai.domain

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Locale

/**
 * The organisation's metadata read from the device details JSON. It may arrive as a nested
 * `organization` object, or as `organization_*` / `organisation_*` / `org_*` keys flattened at
 * the root, so the same fact can arrive under several shapes. The name and logo are extracted
 * separately; the remaining fields become display rows, skipping internal ids, audit timestamps,
 * status and secret-like keys. Keys are matched case-insensitively and the flattened copies are
 * folded back into one logical field.
 */
data class OrganizationDetails(
    /** Display name, if found. */
    val name: String?,
    /** Logo URL (starting with http), if found. */
    val logoUrl: String?,
    /** The other organisation fields as label/value rows. */
    val rows: List<Row>,
) {
    /**
     * A logo URL with no name and no rows still counts as empty.
     */
    val isEmpty: Boolean get() = name.isNullOrBlank() && rows.isEmpty()

    data class Row(val label: String, val value: String)

    companion object {
        private const val TAG = "OrganizationDetails"
        // Returned for blank, unparseable or organisation-free input; because this is a data
        // class, any instance with no name, no logo and no rows equals it.
        val EMPTY = OrganizationDetails(null, null, emptyList())

        // Keys under which the organisation object may live.
        private val ORG_KEYS = listOf("organization", "organisation", "org", "organization_details", "organisation_details")

        // Key variants for the organisation's name and logo.
        private val NAME_KEYS = listOf("name", "organization_name", "organisation_name", "org_name", "company", "company_name", "display_name", "title")
        private val LOGO_KEYS = listOf("logo", "logo_url", "logo_path", "image", "image_url", "icon", "icon_url", "avatar")

        // Rows with these keys come first, in this order; all others follow.
        private val PREFERRED_ORDER = listOf(
            "email", "contact_email", "phone", "phone_number", "contact_number", "contact",
            "website", "url", "domain",
            "address", "street", "city", "state", "country", "postal_code", "zip",
            "timezone", "time_zone", "plan", "subscription",
        )

        // Prefixes the flattened root copies use; stripped so they fold into one field.
        private val ROOT_PREFIXES = listOf("organization_", "organisation_", "org_")

        // Keys that are never shown: internal identifiers, audit timestamps and status.
        private val HIDDEN_KEYS = listOf("id", "_id", "uuid", "slug", "created_at", "updated_at", "deleted_at", "created", "updated", "status", "is_active", "active")
        // Substrings that mark a key as secret-like.
        private val HIDDEN_KEY_MARKERS = listOf("token", "secret", "password", "api_key", "apikey", "credential", "signature")

        /**
         * [json] is the device-detail JSON object. Returns the organisation's name, logo, and the
         * remaining non-hidden fields; [EMPTY] when there's no organisation data at all.
         */
        fun from(json: String?): OrganizationDetails {
            if (json.isNullOrBlank()) return EMPTY
            // Gson throws on malformed JSON or on a non-object root such as an array, and the
            // catch turns either into EMPTY; the elvis also covers a null result from fromJson.
            val root = try {
                Gson().fromJson(json, JsonObject::class.java)
            } catch (e: Exception) {
                Log.w(TAG, "device details are not a JSON object — no organisation to show", e)
                null
            } ?: return EMPTY

            // These keys are looked up exactly as written, and a value that isn't an object is
            // skipped. A nested object therefore wins over any flattened root keys.
            val org: JsonObject = ORG_KEYS.firstNotNullOfOrNull { key ->
                root.get(key)?.takeIf { it.isJsonObject }?.asJsonObject
            } ?: flattenedFromRoot(root) ?: return EMPTY

            // Pull out the well-known name + logo (first match across key variants); the rest follow.
            val name = NAME_KEYS.firstNotNullOfOrNull { org.stringOrNull(it) }
            // Only primitive values count, so a logo stored as an object is passed over and the
            // next key is tried.
            val logo = LOGO_KEYS.firstNotNullOfOrNull { org.stringOrNull(it) }
            // A relative value such as "/img/a.png" gives a null logoUrl, yet its key is still
            // consumed below, so it appears nowhere.
            val logoUrl = logo?.takeIf { it.startsWith("http", ignoreCase = true) }

            // Name keys (when a name was found) and all logo keys are left out of the rows.
            val consumed = buildSet {
                if (name != null) addAll(NAME_KEYS)
                addAll(LOGO_KEYS)
            }

            // Each surviving entry flattens to zero or more pairs, ranked by the pair's own
            // lowercased key. For example "phone" ranks 2, "website" 6 and "industry" 20 (the list
            // size), and a nested contact.phone ranks like phone. The sort is stable, so unlisted
            // keys keep their JSON order.
            val rows = org.entrySet()
                .asSequence()
                .filter { it.key.lowercase(Locale.US) !in consumed }   // already shown as name/logo
                .filter { !it.key.isHidden() }                         // internal ids / status / secrets
                .flatMap { (key, value) -> flatten(key, value) }
                .sortedBy { row -> PREFERRED_ORDER.indexOf(row.first).takeIf { it >= 0 } ?: PREFERRED_ORDER.size }
                .map { it.second }
                .toList()

            return OrganizationDetails(name, logoUrl, rows)
        }

        /** The root's `organization_*` / `organisation_*` / `org_*` keys with the prefix stripped, or null if there are none. */
        private fun flattenedFromRoot(root: JsonObject): JsonObject? {
            // Keys are lowercased before prefix matching and storage, so "Org_Name" becomes
            // "name". If two root keys strip to the same name, the later one replaces the earlier
            // in the copy.
            val copy = JsonObject()
            for ((key, value) in root.entrySet()) {
                val lower = key.lowercase(Locale.US)
                val prefix = ROOT_PREFIXES.firstOrNull { lower.startsWith(it) } ?: continue
                val bare = lower.removePrefix(prefix)
                // A key that is only a prefix, such as "org_", would leave an empty field name.
                if (bare.isEmpty()) continue
                copy.add(bare, value)
            }
            // Returning null instead of an empty object lets from() fall through to EMPTY.
            return if (copy.size() > 0) copy else null
        }

        /** True if a raw key is never worth showing (internal id, audit timestamp, status, secret-like name). */
        private fun String.isHidden(): Boolean {
            // For example, "owner_id" is hidden by the suffix rule and "refresh_token" by a
            // marker, while "identity" stays visible.
            val k = lowercase(Locale.US)
            if (k in HIDDEN_KEYS) return true
            if (k.endsWith("_id")) return true
            return HIDDEN_KEY_MARKERS.any { it in k }
        }

        /** Flattens one field to one (lowercased key, row) pair per scalar, dropping blanks/explicit nulls. */
        private fun flatten(key: String, element: JsonElement, depth: Int = 0): Sequence<Pair<String, Row>> {
            // Depth 0 is a top-level organisation entry. An object there recurses once at depth 1,
            // where any further object yields nothing. Arrays and JSON nulls never produce rows.
            return when {
                element.isJsonPrimitive -> {
                    // Numbers and booleans come back as their text, and the literal string "null"
                    // is treated like a missing value.
                    val text = element.asString.trim()
                    if (text.isEmpty() || text == "null") emptySequence()
                    else sequenceOf(key.lowercase(Locale.US) to Row(label(key), text))
                }
                // Scalars one object level deep (e.g. organization.contact.phone) stay readable; go no deeper.
                element.isJsonObject && depth == 0 -> element.asJsonObject.entrySet().asSequence()
                    .filter { !it.key.isHidden() }
                    .flatMap { (k, v) -> flatten(k, v, depth + 1) }
                else -> emptySequence()
            }
        }

        /** "_" / camelCase → spaces, each word's first letter capitalised: `contact_email` → "Contact Email". */
        private fun label(key: String): String =
            key.replace('_', ' ')
                .replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), " ")
                .trim()
                .split(' ')
                .filter { it.isNotEmpty() }
                .joinToString(" ") { word -> word.replaceFirstChar { it.uppercase(Locale.US) } }

        // The key is matched exactly. The result is the trimmed text, or null when the value is
        // missing, not a primitive, or blank.
        private fun JsonObject.stringOrNull(key: String): String? =
            get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
    }
}
