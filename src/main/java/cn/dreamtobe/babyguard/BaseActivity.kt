/*
 * Gives each screen crash reporting and usage tracking tied to its lifecycle. onCreate starts
 * Fabric with Crashlytics and Answers, builds a UsageStats from the subclass's pageName and stamps
 * its creation time. onResume resets it, onPause flushes it, and onDestroy sends an Answers event.
 * Subclasses must make pageName readable by the time super.onCreate runs.
 */
package cn.dreamtobe.babyguard

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import cn.dreamtobe.babyguard.analytics.UsageStats
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import io.fabric.sdk.android.Fabric

abstract class BaseActivity : AppCompatActivity() {
    abstract val pageName: String

    lateinit var analytics: UsageStats
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics(), Answers())

        analytics = UsageStats(pageName)
        analytics.createTime = System.currentTimeMillis()
        UsageStats.logNewInstall()
    }

    override fun onResume() {
        super.onResume()

        analytics.reset()
    }

    override fun onPause() {
        super.onPause()

        analytics.flush()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Depends on onCreate having set analytics; liveTime is the milliseconds since createTime,
        // formatted by UsageStats.formatDuration.
        Answers.getInstance().logCustom(CustomEvent("ActivityOnDestroy")
                .putCustomAttribute("onCreateStamp", analytics.createTime)
                .putCustomAttribute("liveTime", UsageStats.formatDuration(System.currentTimeMillis() - analytics.createTime))
                .putCustomAttribute("channel", UsageStats.Channel.channel)
                .putCustomAttribute("type", analytics.name))

    }
}
