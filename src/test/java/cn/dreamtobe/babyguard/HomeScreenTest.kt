/*
 * Drives the home screen's four add buttons, the undo snackbar, the draggable floating button that
 * backdates the next record, the long-press time picker and the record cache size. Each test
 * starts from an empty store and checks rows reloaded from the database, the newest snackbar and
 * the "Answers" log lines.
 */
package cn.dreamtobe.babyguard

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import cn.dreamtobe.babyguard.model.EventRecord
import cn.dreamtobe.babyguard.model.RecordManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @Test
    fun eachAddButtonStoresItsRecordNowWithUndoSnackbar() {
        val activity = launchMain().get()
        // Button order matches the type numbers: the nth button must store type n, from Nurse 0 to
        // Diaper 3.
        val buttons = listOf(R.id.nurse_btn to "Nurse", R.id.sleep_btn to "Sleep", R.id.awake_btn to "Awake", R.id.diaper_btn to "Diaper")
        for ((index, button) in buttons.withIndex()) {
            val before = System.currentTimeMillis()
            activity.view<View>(button.first).performClick()
            val record = storedRecords().last()
            assertEquals(index.toByte(), record.type)
            // The record is stamped at the click, so its time falls between the two clock reads.
            assertTrue(record.timestamp in before..System.currentTimeMillis())
            val (text, action) = snackbar(activity)
            assertEquals("added ${button.second} at ${hhmm(record.timestamp)}", text)
            assertEquals("Undo", action.text.toString())
            assertTrue(answers().last().startsWith("Add ${button.second} {time="))
            assertTrue(answers().last().endsWith("isUsingFloat=0, isLongClick=0}"))
        }
        assertEquals(4, storedRecords().size)
    }

    @Test
    fun undoRevertsTheLastAddOnlyOnce() {
        val activity = launchMain().get()
        activity.view<View>(R.id.sleep_btn).performClick()
        val time = hhmm(storedRecords().single().timestamp)
        // The snackbar's action undoes the add in both the database and the cache.
        snackbar(activity).second.performClick()
        assertEquals(emptyList<EventRecord>(), storedRecords())
        assertEquals(0, RecordManager.records.size)
        assertEquals("undone: added Sleep at $time", snackbar(activity).first)

        // The catch takes only IllegalAccessException, so if the second undo returns, the
        // AssertionError below escapes and fails the test.
        try {
            RecordManager.undoLast()
            throw AssertionError("a second undo must throw")
        } catch (expected: IllegalAccessException) {
        }
    }

    @Test
    fun dragBackdatesTheNextRecordThenSnapsBack() {
        val activity = launchMain().get()
        // Idling lets layout set the button's starting top margin before it is read.
        idle()
        val fab = activity.view<View>(R.id.fab)
        val start = (fab.layoutParams as RelativeLayout.LayoutParams).topMargin
        val now = SystemClock.uptimeMillis()
        fab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300f, 100f, 0))
        // Parent 470 px high at density 1: progress (130 - 30) / (440 - 40) = 0.25, 15 minutes.
        fab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 300f, 200f, 0))
        // Releasing keeps the 15-minute offset and shows it on all four time labels.
        fab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300f, 200f, 0))
        val labels = listOf(R.id.nurse_time_tv, R.id.sleep_time_tv, R.id.awake_time_tv, R.id.diaper_time_tv).map { activity.view<TextView>(it) }
        for (label in labels) {
            assertEquals(View.VISIBLE, label.visibility)
            assertEquals("15 minutes before", label.text.toString())
        }

        val before = System.currentTimeMillis()
        activity.view<View>(R.id.diaper_btn).performClick()
        val record = storedRecords().single()
        // The stored time is the click time minus 15 minutes.
        assertTrue(record.timestamp in before - 15 * 60000..System.currentTimeMillis() - 15 * 60000)
        assertTrue(answers().last().contains("isUsingFloat=1"))
        // Once used, the offset resets: the button returns to its starting margin and the labels
        // hide.
        assertEquals(start, (fab.layoutParams as RelativeLayout.LayoutParams).topMargin)
        for (label in labels) assertEquals(View.GONE, label.visibility)
    }

    @Test
    fun dragOffsetRoundsUpToFiveMinuteSteps() {
        val activity = launchMain().get()
        val label = activity.view<TextView>(R.id.nurse_time_tv)
        for ((minutes, shown) in listOf(1 to 5, 5 to 5, 6 to 10, 50 to 50, 51 to 55, 55 to 55, 56 to 60, 59 to 60)) {
            // onProgress takes a fraction of an hour; adding half a minute keeps each value inside
            // its minute. Whole minutes round up to a multiple of five: 6 shows 10, while 55 stays
            // 55.
            activity.onProgress((minutes + 0.5f) / 60)
            assertEquals("$minutes", "$shown minutes before", label.text.toString())
        }
        activity.onProgress(0f)
        assertEquals(View.GONE, label.visibility)
    }

    @Test
    fun longPressStoresThePickedTimeOfToday() {
        val activity = launchMain().get()
        // Half an hour of drag is set first, yet the picked 07:45 of today is stored as is, and
        // the log reports no float use.
        activity.onProgress(0.5f)
        activity.view<View>(R.id.awake_btn).performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        assertEquals("Pick the time", shadowOf(dialog).title.toString())
        dialog.updateTime(7, 45)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val record = storedRecords().single()
        val picked = Calendar.getInstance().apply { timeInMillis = record.timestamp }
        val today = Calendar.getInstance()
        assertEquals(EventRecord.awakeType, record.type)
        assertEquals(listOf(today.get(Calendar.DAY_OF_YEAR), 7, 45),
                listOf(picked.get(Calendar.DAY_OF_YEAR), picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE)))
        assertTrue(answers().last().endsWith("isUsingFloat=0, isLongClick=1}"))
    }

    @Test
    fun cacheKeepsTheNewestHundredRecords() {
        launchMain()
        // The 101 adds run from 1 to 101 seconds; the cache keeps the newest 100, dropping the one
        // at 1000 ms.
        for (i in 1..101) RecordManager.addNurse(i * 1000L)
        assertEquals((2..101).map { it * 1000L }, RecordManager.records.map { it.timestamp })
    }
}
