package cn.dreamtobe.babyguard

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.dreamtobe.babyguard.model.EventRecord
import cn.dreamtobe.babyguard.model.RecordManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Starts MainActivity as the launcher does, on an empty record store (RecordManager outlives a test). */
fun launchMain(): ActivityController<MainActivity> {
    RecordManager.clearAll()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun idle(millis: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

/** The newest snackbar's text and its action. */
fun snackbar(activity: Activity): Pair<String, TextView> {
    idle()
    val bars = ArrayList<View>()
    fun collect(v: View) {
        if (v.id == R.id.snackbar_text) bars.add(v.parent as View)
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
    }
    collect(activity.window.decorView)
    val bar = bars.last()
    return Pair(bar.findViewById<TextView>(R.id.snackbar_text)!!.text.toString(), bar.findViewById<TextView>(R.id.snackbar_action)!!)
}

fun hhmm(time: Long): String = java.text.SimpleDateFormat("HH:mm").format(java.util.Date(time))

fun answers(): List<String> = ShadowLog.getLogsForTag("Answers").map { it.msg }

/** The stored rows, as the app loads them. */
fun storedRecords(): List<EventRecord> {
    RecordManager.loadRecords()
    return RecordManager.records.toList()
}

/** Taps a toolbar's navigation button (the drawer's close arrow, the chart's up arrow). */
fun tapNavigation(toolbar: android.support.v7.widget.Toolbar) {
    (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
}
