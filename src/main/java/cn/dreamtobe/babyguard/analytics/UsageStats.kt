/*
 * Times a usage period and reports its length as an analytics event, and also sends a one-time
 * install event. reset stamps the start of the period and flush sends the time elapsed since then
 * under the instance's name, so reset has to come first. In the companion, logNewInstall sends the
 * install event with the channel only while the stored isNewApp flag is still true, then clears
 * that flag.
 */
package cn.dreamtobe.babyguard.analytics

import android.content.Context

import cn.dreamtobe.babyguard.MyApplication

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

import java.util.concurrent.TimeUnit

class UsageStats(val name: String) {

    var createTime = 0L

    private var periodStart = 0L

    fun reset() {
        periodStart = System.currentTimeMillis()
    }

    fun flush() {
        Answers.getInstance().logCustom(CustomEvent(name)
                .putCustomAttribute("usage", formatDuration(System.currentTimeMillis() - periodStart)))
    }

    companion object Channel {

        // Falls back to "dev" when no channel is available.
        val channel: String
            get() = com.a.a.b.a.a(MyApplication.APP) ?: "dev"

        /**
         * Minutes are not capped at 59 and seconds are what is left over: 125000 ms gives 2
         * minutes and 125 - 120 = 5 seconds, shown as 02m:05s.
         */
        fun formatDuration(milliseconds: Long): String {
            return String.format("%02dm:%02ds",
                    TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
            )
        }

        fun logNewInstall() {
            val prefs = MyApplication.APP.getSharedPreferences("Utils", Context.MODE_PRIVATE)
            if (prefs.getBoolean("isNewApp", true)) {
                Answers.getInstance()
                        .logCustom(CustomEvent("NewAppInstall")
                                .putCustomAttribute("channel", channel)
                                .putCustomAttribute("version", "2.1.1"))
                prefs.edit().putBoolean("isNewApp", false).apply()
            }
        }

    }

}
