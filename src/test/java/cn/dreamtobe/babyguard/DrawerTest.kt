/*
 * Exercises the drawer's record list on MainActivity, its removal dialog with undo, and the
 * ChartActivity opened from a daily summary row. Each test builds records at wall-clock times from
 * at(), opens the drawer without animation and reads every row back as text through rows(). The
 * main looper is advanced with idle() wherever timers or posted work must run. Day labels and
 * grouping depend on the local clock, so the default zone is moved before each test.
 */
package cn.dreamtobe.babyguard

import android.content.DialogInterface
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import cn.dreamtobe.babyguard.model.RecordManager
import cn.dreamtobe.babyguard.view.ChartContainerScrollView
import lecho.lib.hellocharts.view.LineChartView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    /**
     * The offset is 12 minus the current UTC hour: at 15:40 UTC it gives GMT-3, where the time is
     * 12:40. It is computed once, when the class loads.
     */
    companion object {
        /** A zone where it is now between noon and one, so today has room for the records below. */
        val noonZone: TimeZone = TimeZone.getTimeZone("GMT%+d".format(12 - Instant.now().atZone(ZoneOffset.UTC).hour))
    }

    /**
     * Sets the JVM default zone, which Calendar.getInstance, at(), monthDay and hhmm all read.
     */
    @Before
    fun atNoon() = TimeZone.setDefault(noonZone)

    /**
     * Returns the epoch millis for hour:minute on the day daysAgo days before today; for example,
     * at(2, 6, 30) is 06:30 two days ago. Seconds and millis are zeroed so the expected row times
     * match exactly.
     */
    private fun at(daysAgo: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, -daysAgo)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun monthDay(daysAgo: Int): String = SimpleDateFormat("MM.dd").format(Date(at(daysAgo, 0, 0)))

    /**
     * Passing false skips the slide animation; the idle then runs work posted by the opening
     * before the list is returned.
     */
    private fun openDrawer(activity: MainActivity): RecordRecyclerView {
        activity.view<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        idle()
        return activity.view(R.id.record_list)
    }

    /** Each list row as the user reads it. */
    private fun rows(list: RecordRecyclerView): List<String> {
        // Each row gets a fresh holder bound off-screen, so rows the list has not laid out are
        // read too. Type 1 is a title, type 2 a daily summary, and any other type a time group
        // with four event slots. Hidden TextViews are dropped, so a group with one record reads
        // like "09:00 Nurse".
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            val ids = when (adapter.getItemViewType(position)) {
                1 -> listOf(R.id.title_tv)
                2 -> listOf(R.id.time_tv, R.id.nurse_tv, R.id.sleep_tv, R.id.diaper_tv)
                else -> listOf(R.id.time_tv, R.id.event1_tv, R.id.event2_tv, R.id.event3_tv, R.id.event4_tv)
            }
            ids.map { holder.itemView.findViewById<TextView>(it)!! }.filter { it.visibility == View.VISIBLE }
                    .joinToString(" ") { it.text }
        }
    }

    @Test
    fun openingFillsTheListAndRefreshesItWhileOpen() {
        val activity = launchMain().get()
        // One Nurse now gives three rows: the Today title, its group and the day's summary.
        activity.view<View>(R.id.nurse_btn).performClick()
        val list = openDrawer(activity)
        val time = hhmm(RecordManager.records.single().timestamp)
        assertEquals(listOf("Today", "$time Nurse", "Today nurse 1 sleep 0 (00:00) diaper 0"), rows(list))
        assertTrue(list.refreshHandler.running)

        // The record is ten minutes ahead; the 61 s idle lets the list's refresh timer run before
        // the row count is checked.
        RecordManager.addDiaper(System.currentTimeMillis() + 10 * 60000)
        idle(61000)
        assertEquals(5, list.adapter!!.itemCount)
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_DRAGGING)
        assertFalse(list.refreshHandler.running)
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE)
        assertTrue(list.refreshHandler.running)

        tapNavigation(activity.view<Toolbar>(R.id.drawer_toolbar))
        val drawer = activity.view<DrawerLayout>(R.id.drawer_layout)
        // Robolectric draws no frames: step the closing slide as drawing would.
        repeat(60) { drawer.computeScroll(); idle(16) }
        // Sixty steps of 16 ms give the slide about a second; once the drawer is closed, the timer
        // must have stopped.
        assertFalse(drawer.isDrawerVisible(GravityCompat.START))
        assertFalse(list.refreshHandler.running)
    }

    @Test
    fun openingScrollsToTheNewestRecord() {
        val activity = launchMain().get()
        // Thirty-one days of records give far more rows than fit on screen, so the last row is
        // only visible if opening the drawer scrolled to it.
        for (day in 30 downTo 0) RecordManager.addNurse(at(day, 9, 0))
        val list = openDrawer(activity)
        val layout = list.layoutManager as LinearLayoutManager
        val last = list.adapter!!.itemCount - 1
        assertEquals(last, layout.findLastVisibleItemPosition())

        // A later opening slides there.
        list.scrollToPosition(0)
        activity.view<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START, false)
        openDrawer(activity)
        idle(3000)
        assertEquals(last, layout.findLastVisibleItemPosition())
    }

    @Test
    fun listGroupsByFiveMinutesSplitsDaysAndSumsSleep() {
        val activity = launchMain().get()
        val now = System.currentTimeMillis()
        // The sleep at 22:00 ends with the awake at 06:30 the next day. The summaries split it at
        // midnight, giving 02:00 to the first day and 06:30 to the second, and count the sleep
        // once, on the day it began.
        RecordManager.addSleep(at(3, 22, 0))
        RecordManager.addAwake(at(2, 6, 30))
        // The records at 06:30, 06:33 and 06:35 fall in one five-minute group, read as "Awake
        // Nurse". The two nurses there count once, so that day's nurse total is 2 with the one at
        // 10:00.
        RecordManager.addNurse(at(2, 6, 33))
        RecordManager.addNurse(at(2, 6, 35))
        RecordManager.addNurse(at(2, 10, 0))
        RecordManager.addDiaper(at(2, 10, 4))
        // Noon local time keeps now minus 180 minutes inside today. Age titles such as "2 hours
        // ago" come before some of today's groups and give the age of the record that follows; the
        // still-open sleep from 50 minutes ago sums to 00:50.
        RecordManager.addNurse(now - 180 * 60000)
        RecordManager.addDiaper(now - 120 * 60000)
        RecordManager.addNurse(now - 90 * 60000)
        RecordManager.addSleep(now - 50 * 60000)
        val list = openDrawer(activity)

        val day3 = monthDay(3)
        assertEquals(listOf(
                day3, "22:00 Sleep", "$day3 nurse 0 sleep 1 (02:00) diaper 0",
                "2 days ago", "06:30 Awake Nurse", "10:00 Nurse Diaper", "2 days ago nurse 2 sleep 0 (06:30) diaper 1",
                "Today", "${hhmm(now - 180 * 60000)} Nurse", "2 hours ago", "${hhmm(now - 120 * 60000)} Diaper",
                "${hhmm(now - 90 * 60000)} Nurse", "50 minutes ago", "${hhmm(now - 50 * 60000)} Sleep",
                "Today nurse 2 sleep 1 (00:50) diaper 1"), rows(list))
    }

    @Test
    fun removingFromTheDialogCanBeUndone() {
        val activity = launchMain().get()
        activity.view<View>(R.id.nurse_btn).performClick()
        activity.view<View>(R.id.diaper_btn).performClick()
        // The nurse was added first, so it is first in time order and shares one group with the
        // diaper at row 1.
        val nurse = RecordManager.records.first()
        val list = openDrawer(activity)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Remove a record", dialog.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        val row = dialog.listView.adapter.getView(0, null, dialog.listView)
        assertEquals("Nurse", row.findViewById<TextView>(R.id.event_tv)!!.text.toString())
        assertEquals(SimpleDateFormat("HH:mm:ss.SSS").format(Date(nurse.timestamp)), row.findViewById<TextView>(R.id.time_tv)!!.text.toString())
        row.findViewById<View>(R.id.item_root)!!.performClick()

        assertFalse(dialog.isShowing)
        assertEquals(listOf("Diaper"), storedRecords().map { it.getLabel() })
        assertTrue(answers().last().startsWith("Remove Nurse"))
        val (text, undo) = snackbar(activity)
        assertEquals("removed Nurse at " + hhmm(nurse.timestamp), text)
        assertTrue(rows(list)[1].endsWith(" Diaper"))

        undo.performClick()
        assertEquals(listOf(nurse.id, nurse.id + 1), storedRecords().map { it.id })
        assertTrue(rows(list)[1].endsWith(" Nurse Diaper"))
    }

    @Test
    fun longPressRemovesASingleRecordAtOnce() {
        val activity = launchMain().get()
        RecordManager.addNurse(at(0, 9, 0))
        RecordManager.addSleep(at(0, 10, 0))
        RecordManager.addAwake(at(0, 10, 1))
        val list = openDrawer(activity)
        // Row 1 holds only the 09:00 Nurse, so a long press removes it without asking.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        assertEquals(listOf("Sleep", "Awake"), storedRecords().map { it.getLabel() })

        idle()
        val dialogs = ShadowDialog.getShownDialogs().size
        // Row 1 is now the 10:00 group of Sleep and Awake; with two records, a long press opens a
        // dialog instead and nothing is removed.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)
        assertEquals(2, storedRecords().size)
    }

    @Test
    fun statisticsRowOpensFourChartsNewestDayFirst() {
        val activity = launchMain().get()
        for (day in 6 downTo 1) {
            // Day d sleeps from 01:00 to 5d minutes past 02:00, which is 60 + 5d minutes, and
            // nurses d times. Duration labels read hours.minutes: day 3 sleeps 75 minutes, shown
            // as "1.15 h".
            RecordManager.addSleep(at(day, 1, 0))
            RecordManager.addAwake(at(day, 2, 5 * day))
            repeat(day) { RecordManager.addNurse(at(day, 8 + it, 0)) }
        }
        val list = openDrawer(activity)
        // The last row is the newest day's summary; clicking it starts ChartActivity, whose intent
        // is replayed into a new controller.
        list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView.performClick()
        val controller = Robolectric.buildActivity(ChartActivity::class.java, shadowOf(activity).nextStartedActivity).setup()

        fun labels(chart: Int) = controller.get().view<LineChartView>(chart).lineChartData.lines.single().values.map { String(it.labelAsChars) }
        // Days are listed newest first: Yesterday, 2 days ago, then MM.dd labels from three days
        // back.
        val days = listOf("Yesterday", "2 days ago") + (3..6).map { monthDay(it) }
        val charted = listOf(
                listOf("1.05 h", "1.10 h", "1.15 h", "1.20 h", "1.25 h", "1.30 h"), List(6) { "1 times" },
                (1..6).map { "$it times" }, List(6) { "0 times" })
        val charts = listOf(R.id.sleep_duration_chart, R.id.sleep_times_chart, R.id.nurse_chart, R.id.diaper_chart)
        assertEquals(charted, charts.map { labels(it) })
        val sleepChart = controller.get().view<LineChartView>(R.id.sleep_duration_chart)
        assertEquals(days, sleepChart.lineChartData.axisXBottom.values.map { String(it.labelAsChars) })
        assertEquals(4f, sleepChart.currentViewport.right)

        controller.recreate()
        assertEquals(charted, charts.map { labels(it) })

        // A mostly horizontal move stays with the chart; a vertical one scrolls the page.
        val page = controller.get().supportFragmentManager.fragments.single().view as ChartContainerScrollView
        val time = SystemClock.uptimeMillis()
        fun intercepts(action: Int, x: Float, y: Float) = page.onInterceptTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        assertFalse(intercepts(MotionEvent.ACTION_DOWN, 100f, 100f))
        // From the down at (100, 100), a 10 by 15 px move is left to the chart, while a 2 by 60 px
        // move is taken by the page.
        assertFalse(intercepts(MotionEvent.ACTION_MOVE, 110f, 115f))
        assertTrue(intercepts(MotionEvent.ACTION_MOVE, 102f, 160f))

        tapNavigation(controller.get().view(R.id.toolbar))
        assertTrue(controller.get().isFinishing)
    }
}
