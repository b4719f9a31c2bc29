/*
 * Represents wall-clock time as an epoch day plus a minute of the day, with absolute minutes for
 * ordering and Gregorian conversions between epoch days and civil dates. Weekday 0 is Sunday, so
 * epoch day 0, a Thursday, gives 4.
 */
package com.brivatix.ai.data.kiosk

/**
 * Days are Sunday-first throughout.
 */

/** A wall-clock instant: a civil date (days since 1970-01-01) and a minute of the day. */
data class KioskWall(val epochDay: Long, val minute: Int) : Comparable<KioskWall> {
    /** Absolute minutes, so instants across days order and compare directly. */
    val absolute: Long get() = epochDay * MINUTES_PER_DAY + minute

    /** YYYY-MM-DD. */
    val dateKey: String
        get() {
            val (y, m, d) = civil(epochDay)
            return "%04d-%02d-%02d".format(java.util.Locale.US, y, m, d)
        }

    /** 0 = Sunday … 6 = Saturday */
    val dayOfWeek: Int get() = (Math.floorMod(epochDay + 4, 7L)).toInt()

    fun plusDays(days: Long): KioskWall = KioskWall(epochDay + days, minute)

    override fun compareTo(other: KioskWall): Int = absolute.compareTo(other.absolute)

    companion object {
        const val MINUTES_PER_DAY = 24 * 60L

        // Floor division keeps negative input valid: absolute -1 becomes day -1, minute 1439.
        fun ofAbsolute(absolute: Long): KioskWall = KioskWall(
            Math.floorDiv(absolute, MINUTES_PER_DAY),
            Math.floorMod(absolute, MINUTES_PER_DAY).toInt()
        )

        /** civil date → epoch day. */
        fun epochDayOf(year: Int, month: Int, day: Int): Long {
            // January and February count as part of the previous year, so leap days fall at the
            // end of a counted year.
            val y = if (month <= 2) year - 1L else year.toLong()
            val era = Math.floorDiv(y, 400L)
            val yoe = y - era * 400
            val doy = (153L * ((month + 9) % 12) + 2) / 5 + day - 1
            val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
            // For 1970-01-01, y=1969, era=4, yoe=369, doy=306 and doe=135080, and
            // 4*146097+135080-719468 gives 0.
            return era * 146097 + doe - 719468
        }

        /** epoch day → Triple(year, month, day). */
        fun civil(epochDay: Long): Triple<Int, Int, Int> {
            val z = epochDay + 719468
            val era = Math.floorDiv(z, 146097L)
            val doe = z - era * 146097
            val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
            val y = yoe + era * 400
            val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
            val mp = (5 * doy + 2) / 153
            val day = (doy - (153 * mp + 2) / 5 + 1).toInt()
            val month = (if (mp < 10) mp + 3 else mp - 9).toInt()
            // Months are counted from March here, so January and February move the year up by one.
            return Triple((y + if (month <= 2) 1 else 0).toInt(), month, day)
        }
    }
}
