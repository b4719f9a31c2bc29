/*
 * Builds the JSON messages the player sends about its settings: a per-field report of what a newly
 * received configuration achieved, and a capability report of what this device can accept. applied
 * walks only the fields the Setting carries and picks a status and message for each from the
 * device kind, root access and the Facts the player measured. offHoursContentResult produces the
 * Outcome that Facts carries for the working schedule. DEVICE_LEVEL and APP_LEVEL feed both
 * reports, while apply_app_updates is handled separately because its support depends on root.
 */
package com.brivatix.ai.data.settings

import com.brivatix.ai.data.restriction.LocationRulePosition
import com.brivatix.ai.domain.ManualLocation
import com.brivatix.ai.domain.Setting
import com.brivatix.ai.domain.WorkingSchedule
import org.json.JSONObject

object ConfigurationReport {

    // Settings applied at the device level, which Fire TV does not let apps change;
    // the rest are handled by the player app itself.
    private val DEVICE_LEVEL = listOf(
        "volume", "volume_timeout", "mute_audio", "brightness", "screen_rotation", "touch_feedback",
    )
    /**
     * Always reported as supported by capabilities, whatever the device.
     */
    private val APP_LEVEL = listOf(
        "launch_on_boot", "hide_no_campaign_messages", "use_html5_webview", "safe_video_mode",
        "disable_transitions", "logo", "working_schedule", "content_update_interval", "reboot",
        "manual_location",
    )

    /**
     * What the device achieved — or could not achieve — with the configuration it
     * was just sent. Null when the setting carries no positive configuration revision.
     *
     * [fireTv] is whether this is a Fire TV device (those do nothing at the device
     * level), [rooted] whether shell commands work (reboot, silent installs).
     */
    fun applied(
        setting: Setting,
        fireTv: Boolean,
        rooted: Boolean,
        facts: Facts = Facts(),
    ): JSONObject? {
        val revision = setting.configuration_revision
        // A missing, zero or negative revision yields no report at all rather than an empty
        // results object.
        if (revision == null || revision <= 0) return null

        val results = JSONObject()
        // Compared exactly, so the mode is case-sensitive here, unlike the case-insensitive check
        // in usesOffHoursContent.
        val displayOff = setting.working_schedule?.off_hours?.mode == "display_off"
        // The first matching branch wins, so order matters: on a Fire TV, brightness is reported
        // unsupported before the systemBrightness branch is ever reached.
        sectionsPresent(setting).forEach { field ->
            when {
                fireTv && field in DEVICE_LEVEL ->
                    appliedPut(results, field, "unsupported", "Fire TV does not allow apps to change this.")
                // apply_app_updates set to false, or set on a rooted device, falls through to a
                // plain applied.
                field == "apply_app_updates" && setting.apply_app_updates == true && !rooted ->
                    appliedPut(results, field, "unsupported", "Silent installs need a rooted device.")
                // A scheduled reboot without root restarts only the player app.
                field == "reboot" && setting.reboot?.day?.lowercase() !in listOf(null, "", "none") && !rooted ->
                    appliedPut(results, field, "applied", "No root: the player app restarts instead of the device.")
                // The off-hours content outcome, when one was measured, is the schedule's result.
                field == "working_schedule" && facts.offHoursContent != null ->
                    appliedPut(results, field, facts.offHoursContent.status, facts.offHoursContent.message)
                // Say how a display that is to be switched off is actually handled.
                field == "working_schedule" && displayOff && !rooted ->
                    appliedPut(results, field, "applied", "No root: a black screen at minimum brightness instead of display off.")
                // Reached only on rooted devices, since the branch above already took displayOff
                // without root; a measured off-hours outcome takes priority over both.
                field == "working_schedule" && displayOff ->
                    appliedPut(results, field, "applied", "The display is sent to sleep with a key event; a display that ignores it stays lit, black at minimum brightness.")
                // A dim the player could not write to the system: the screen stays at
                // its level everywhere but inside the player's own window.
                field == "brightness" && !facts.systemBrightness ->
                    appliedPut(
                        results,
                        field,
                        "applied",
                        "Only the player's own window is dimmed: Android does not let this app change the device brightness (Modify system settings), so the level does not hold outside the player" +
                            if ((setting.brightness?.timeout ?: 0) > 0) " and \"restore brightness after\" cannot run." else ".",
                    )
                // The message is an empty string when the manual location has neither coordinates
                // nor a place name.
                field == "manual_location" ->
                    appliedPut(results, field, "applied", manualLocationNote(setting.manual_location))
                // Safe Video Mode applies from the next video on.
                field == "safe_video_mode" ->
                    appliedPut(results, field, "applied", "Takes effect from the next video.")
                else -> appliedPut(results, field, "applied")
            }
        }
        // The envelope carries the revision it answers, so each report is tied to one
        // configuration.
        return JSONObject()
            .put("action", "settings_applied")
            .put("sender", "android")
            .put("revision", revision)
            .put("results", results)
    }

    /**
     * How location rules use the manual location: empty when it carries neither
     * coordinates nor a place name.
     */
    private fun manualLocationNote(location: ManualLocation?): String = when {
        // Coordinates take priority, so a location with both coordinates and a name gets the
        // coordinates note.
        LocationRulePosition.manualCoordinates(location) != null ->
            "Location rules use the picked place instead of the device's own position."
        !location?.name.isNullOrBlank() ->
            "Location rules use the picked place name."
        else -> ""
    }

    // What the player measured while it applied: whether the dim reached the system,
    // and the off-hours content outcome, if any.
    data class Facts(
        val systemBrightness: Boolean = true,
        val offHoursContent: Outcome? = null,
    )

    /**
     * Status is one of the strings this object writes, such as applied, pending or failed; message
     * defaults to empty.
     */
    data class Outcome(val status: String, val message: String = "")

    // The outcome of the off-hours content: sent or not, downloaded, pending or failed.
    fun offHoursContentResult(
        schedule: WorkingSchedule?,
        contentReady: Boolean,
        downloadsAllowed: Boolean,
    ): Outcome {
        /**
         * Checked first, so a missing URL fails even when contentReady is true.
         */
        if (schedule?.off_hours?.content?.url.isNullOrBlank()) {
            return Outcome("failed", "No off-hours content was sent: the screen is black outside working hours.")
        }
        /**
         * Ready content wins over the download policy.
         */
        if (contentReady) return Outcome("applied")
        /**
         * Without a ready file, the result depends only on whether downloads are allowed.
         */
        return if (!downloadsAllowed) {
            Outcome("pending", "The off-hours content downloads once downloads are allowed (Connectivity); until then the screen is black outside working hours.")
        } else {
            Outcome("failed", "The off-hours content could not be downloaded: the screen is black outside working hours. The player tries again when it closes.")
        }
    }

    /** Whether the schedule plays content outside working hours. */
    fun usesOffHoursContent(schedule: WorkingSchedule?): Boolean {
        // A null schedule never uses off-hours content.
        schedule ?: return false
        // The mode must be content in any case; a null mode fails the check.
        if (!schedule.off_hours?.mode.equals("content", ignoreCase = true)) return false
        val daily = ScheduleWindow.parse(schedule.schedule).isNotEmpty()
        // Because daily is required anyway, this reduces to a type other than always. For example,
        // type "Always " trims to always and gives false, while a null type with parsed windows
        // gives true.
        val working = schedule.type?.trim()?.lowercase() != "always" &&
            (schedule.type?.trim()?.lowercase() == "custom" || daily)
        return working && daily
    }

    /**
     * What this player can accept, for the capability report.
     */
    fun capabilities(fireTv: Boolean, rooted: Boolean): JSONObject {
        val settings = JSONObject()
        // Fire TV gets every device-level setting as unsupported; other devices get them all as
        // supported.
        DEVICE_LEVEL.forEach { settings.put(it, if (fireTv) "unsupported" else "supported") }
        APP_LEVEL.forEach { settings.put(it, "supported") }
        // Mirrors applied, where enabling app updates without root is reported as unsupported.
        settings.put("apply_app_updates", if (rooted) "supported" else "unsupported")
        return JSONObject()
            .put("settings", settings)
            .put("schedule_timezone", true)
    }

    /**
     * Putting the same field again replaces its entry, so each field appears once in results.
     */
    private fun appliedPut(results: JSONObject, field: String, status: String, message: String = ""): JSONObject =
        results.put(field, JSONObject().put("status", status).put("message", message))

    // The fields the configuration actually carried, in report order.
    private fun sectionsPresent(setting: Setting): List<String> = mapOf(
        "volume" to setting.volume,
        "volume_timeout" to setting.volume_timeout,
        "mute_audio" to setting.mute_audio,
        "brightness" to setting.brightness,
        "screen_rotation" to setting.screen_rotation,
        "touch_feedback" to setting.touch_feedback,
        "launch_on_boot" to setting.launch_on_boot,
        "hide_no_campaign_messages" to setting.hide_no_campaign_messages,
        "use_html5_webview" to setting.use_html5_webview,
        "safe_video_mode" to setting.safe_video_mode,
        "disable_transitions" to setting.disable_transitions,
        "logo" to setting.logo,
        "working_schedule" to setting.working_schedule,
        "content_update_interval" to setting.content_update_interval,
        "reboot" to setting.reboot,
        "apply_app_updates" to setting.apply_app_updates,
        "manual_location" to setting.manual_location,
    ).filterValues { it != null }.keys.toList()
}
