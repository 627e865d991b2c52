/*
 * Day-level helpers built on SimpleDateFormat instances shared across calls, in the default time
 * zone and locale.
 */
package cn.dreamtobe.babyguard.util

import android.text.format.DateUtils
import java.text.SimpleDateFormat

class DateTimeUtils {
    companion object {
        private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        private val shortDateFormat = SimpleDateFormat("MM.dd")
        /**
         * One day in milliseconds, 24 × 60 × 60 × 1000.
         */
        val dayEndOffsetMillis = 86400000

        /**
         * Truncates to local midnight by formatting only the date and parsing it back with
         * 00:00:00 appended, so any instant in a day maps to that day's start.
         */
        fun startOfDay(timestamp: Long): Long {
            val newStr = dateFormat.format(timestamp) + " 00:00:00"
            return dateTimeFormat.parse(newStr).time
        }

        @SuppressWarnings("ConstantConditions")
        fun formatDay(now: Long, timestamp: Long, recentStart: Long): String {
            val day: String
            // Days before recentStart show as "MM.dd". Later days use a relative string at day
            // resolution.
            if (timestamp < recentStart) {
                day = shortDateFormat.format(timestamp)
            } else {
                // With DAY_IN_MILLIS as the minimum resolution, the text counts whole days from
                // now, such as yesterday or 3 days ago, rather than hours or minutes.
                day = DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.DAY_IN_MILLIS).toString()
            }
            return day
        }
    }
}
