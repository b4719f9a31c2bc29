/*
 * Buckets the local clock into four dayparts by minutes since midnight.
 */
package com.brivatix.ai.adslot.schedule

import java.util.Calendar

/** Maps local device time to a named daypart for frequency buckets. */
object DaypartResolver {

    const val MORNING = "morning"
    const val AFTERNOON = "afternoon"
    const val EVENING = "evening"
    const val NIGHT = "night"

    fun currentDaypart(now: Calendar = Calendar.getInstance()): String {
        val minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // 06:00–11:59 is morning, 12:00–17:59 afternoon, 18:00–21:59 evening, and the rest night;
        // 21:30 gives 1290, so evening.
        return when (minutes) {
            in 360..719 -> MORNING
            in 720..1079 -> AFTERNOON
            in 1080..1319 -> EVENING
            else -> NIGHT
        }
    }
}
