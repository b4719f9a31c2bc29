/*
 * Remembers the last announced line and builds both the line text and its JSON message. announce
 * compares the formatted line with the remembered one, so a repeat returns null. forget resets the
 * memory so the next announce returns a line, and reannounce returns the line without changing it.
 */
package com.brivatix.ai.data.nowplaying

import org.json.JSONObject

/**
 * Makes the "Playing campaign" message, carrying the playback layout
 * as well as the campaign, and remembers the last line announced.
 */
class PlaybackLine {
    private var announced: String? = null

    /** The line when the playing thing has changed since the last
     *  time this was called, null when nothing new is playing **/
    @Synchronized
    fun announce(campaignName: String?, layout: String?): String? {
        val line = format(campaignName, layout)
        // Compares the formatted text, so names that differ only in surrounding spaces count as
        // the same.
        if (line == announced) return null
        announced = line
        return line
    }

    /** Nothing should read as still playing from now **/
    @Synchronized
    fun forget() {
        announced = null
    }

    /** The last announced line, if any **/
    @Synchronized
    fun reannounce(): String? = announced

    companion object {
        fun format(campaignName: String?, layout: String?): String {
            val name = campaignName.orEmpty().trim()
            val kind = layout.orEmpty().trim()
            // E.g. ("Summer", " video ") gives "Playing campaign: Summer (video)"; a null or blank
            // layout drops the brackets.
            return if (kind.isEmpty()) "Playing campaign: $name"
            else "Playing campaign: $name ($kind)"
        }

        fun message(line: String, dateTime: String): JSONObject = JSONObject()
            .put("action", "player_logs")
            .put("log", line)
            .put("name", "")
            .put("type", "INFO")
            .put("date_time", dateTime)
            .put("sender", "android")
    }
}
