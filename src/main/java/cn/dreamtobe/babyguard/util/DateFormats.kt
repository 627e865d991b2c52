/*
 * Formats and normalizes epoch milliseconds with the patterns kept in the companion.
 */
package cn.dreamtobe.babyguard.util

import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class DateFormats {

    companion object {

        val timePattern = "HH:mm"
        val millisPattern = "HH:mm:ss.SSS"
        val dateTimePattern = "yyyy-MM-dd HH:mm:ss"

        /**
         * Gives local 24-hour hours and minutes, e.g. a quarter past three in the afternoon
         * becomes 15:15, and builds a new formatter per call.
         */
        fun formatTimestamp(time: Long): String {
            val format = SimpleDateFormat(timePattern, Locale.getDefault())
            format.timeZone = TimeZone.getDefault()
            return format.format(time)
        }

        @Throws(Exception::class)
        fun parseTimestamp(timestamp: Long): Long {
            try {
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                calendar.timeInMillis = timestamp
                val dateTimeString = DateFormat.format(dateTimePattern, calendar.timeInMillis).toString()
                val format = SimpleDateFormat(dateTimePattern, Locale.getDefault())
                format.timeZone = TimeZone.getTimeZone("UTC")
                return format.parse(dateTimeString).time
            } catch (e: Exception) {
                throw e
            }
        }

    }
}
