/*
 * Sends a custom analytics event for each added record, named after its type and carrying its
 * formatted creation time plus two flags sent as 1 or 0. eventName maps the four type bytes to
 * fixed English names, so logAdd throws before anything is sent when the byte is unknown.
 */
package cn.dreamtobe.babyguard.analytics

import cn.dreamtobe.babyguard.model.EventRecord

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class EventLogger {

    companion object {

        fun logAdd(eventType: Byte,
                   isLongClick: Boolean,
                   createAt: Long, isManualTime: Boolean) {
            Answers.getInstance()
                    .logCustom(CustomEvent("Add ${eventName(eventType)}")
                            .putCustomAttribute("time", createFormat().format(createAt))
                            .putCustomAttribute("isUsingFloat", if (isManualTime) 1 else 0)
                            .putCustomAttribute("isLongClick", if (isLongClick) 1 else 0))
        }

        fun eventName(eventType: Byte) = when (eventType) {
            EventRecord.nurseType -> "Nurse"
            EventRecord.sleepType -> "Sleep"
            EventRecord.awakeType -> "Awake"
            EventRecord.diaperType -> "Diaper"
            else -> throw IllegalArgumentException()
        }

        /**
         * Returns a new formatter on every call, so callers never share one SimpleDateFormat; the
         * pattern keeps milliseconds.
         */
        fun createFormat(): SimpleDateFormat {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
            format.timeZone = TimeZone.getDefault()
            return format
        }

    }

}
