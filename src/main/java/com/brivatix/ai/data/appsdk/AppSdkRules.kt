/*
 * Holds the size caps and format checks for App SDK attributes and events as pure functions
 * without state. normalizeAttributeValue turns an accepted value into a canonical type and returns
 * null for anything rejected.
 */
package com.brivatix.ai.data.appsdk

/*
  Limits and validation rules for App SDK attributes and events.
*/
object AppSdkRules {

    const val MAX_ATTRIBUTES = 100
    const val MAX_ATTRIBUTE_STRING_LENGTH = 500
    const val MAX_EVENT_CODE_LENGTH = 128
    const val MAX_EVENT_MESSAGE_LENGTH = 1024
    const val MAX_EVENT_EXTRA_LENGTH = 16384
    const val MAX_EVENTS_PER_HOUR = 200

    /**
     * Keys start with a lowercase letter followed by up to 63 lowercase letters, digits or
     * underscores. "a_1" passes; "A1" and a 65-character key fail.
     */
    private val ATTRIBUTE_KEY = Regex("^[a-z][a-z0-9_]{0,63}$")
    /**
     * The code may contain hyphens after its first character but not start with one. Length is
     * checked separately in isValidEventCode.
     */
    private val EVENT_CODE = Regex("^[_a-zA-Z][-_0-9a-zA-Z]*$")

    val EVENT_LEVELS = setOf("debug", "info", "warning", "error", "fatal")

    fun isValidAttributeKey(key: String): Boolean {
        return ATTRIBUTE_KEY.matches(key)
    }

    fun isValidEventExtra(extra: String?): Boolean {
        // A null extra counts as valid; otherwise the limit is 16,384 characters.
        return extra == null || extra.length <= MAX_EVENT_EXTRA_LENGTH
    }

    fun isValidEventCode(code: String): Boolean {
        return code.length <= MAX_EVENT_CODE_LENGTH && EVENT_CODE.matches(code)
    }

    fun isValidEventLevel(level: String): Boolean {
        return level in EVENT_LEVELS
    }

    fun isValidEventMessage(message: String): Boolean {
        return message.length <= MAX_EVENT_MESSAGE_LENGTH
    }

    // Returns null for a value that is rejected rather than clamping it — a string that is too
    // long, an unsupported type or non-finite number, or a list that mixes element types.
    fun normalizeAttributeValue(value: Any?): Any? {
        return when (value) {
            is String -> if (value.length <= MAX_ATTRIBUTE_STRING_LENGTH) value else null
            is Boolean -> value
            is Number -> normalizeNumber(value)
            is List<*> -> normalizeList(value)
            else -> null
        }
    }

    private fun normalizeNumber(value: Number): Number? {
        // Integral types become Long; everything else becomes a finite Double or is rejected.
        return when (value) {
            is Int, is Long, is Short, is Byte -> value.toLong()
            else -> {
                val d = value.toDouble()
                if (d.isInfinite() || d.isNaN()) null else d
            }
        }
    }

    private fun normalizeList(list: List<*>): List<Any>? {
        if (list.isEmpty()) return emptyList()

        // Only lists made entirely of strings or entirely of numbers are accepted.
        val homogenous = when {
            list.all { it is String } -> true
            // Lists of Booleans or of mixed strings and numbers fail both checks and are rejected.
            list.all { it is Number } -> true
            else -> false
        }
        if (!homogenous) return null

        // Any element that fails the per-value rules rejects the whole list.
        return list.map { normalizeAttributeValue(it) ?: return null }
    }
}
