/*
 * Home screen for logging baby events. Four buttons add nurse, sleep, awake and diaper records
 * through RecordManager. A short press uses the current time minus a minutes offset, picked by
 * dragging the floating button. A long press uses a time from a picker. DragTouchListener reports
 * drag progress to onProgress, which turns it into a five-minute step shown on four labels. The
 * drawer lists records, reloading them on each open and running a refresh handler only while open.
 * Whether the float is shown is kept in the showFloat preference. The menu can clear data, show an
 * about dialog or toggle the float.
 */
package cn.dreamtobe.babyguard

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import cn.dreamtobe.babyguard.analytics.EventLogger
import cn.dreamtobe.babyguard.util.DragTouchListener
import cn.dreamtobe.babyguard.util.Prefs
import cn.dreamtobe.babyguard.model.EventRecord
import cn.dreamtobe.babyguard.model.RecordManager
import cn.dreamtobe.babyguard.ui.TimePickerHelper
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import java.util.Calendar
import kotlin.concurrent.thread

/**
 * Acts as the ProgressCallback of its own DragTouchListener, so dragging the fab drives
 * minutesBefore.
 */
class MainActivity : BaseActivity(), DragTouchListener.ProgressCallback {

    override val pageName: String
        get() = "HomePage"

    /**
     * Wraps the fab; it must be built in onCreate before any hide, resetPosition or view access.
     */
    lateinit var floatHandler: DragTouchListener

    /**
     * One label per event button, all showing the same offset text; filled before hideMinuteViews
     * first runs.
     */
    lateinit var minuteBeforeViewList: ArrayList<TextView>

    /**
     * Only the first drawer opening shows the records without animation; later openings pass
     * animate = true.
     */
    private var firstOpen = true

    /**
     * Offset subtracted from now on a short press: 0 means now, otherwise a multiple of 5 from 5
     * to 60.
     */
    private var minutesBefore = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar) as Toolbar
        this.setSupportActionBar(toolbar)

        val fab = findViewById<FloatingActionButton>(R.id.fab) as FloatingActionButton
        floatHandler = DragTouchListener(fab, this)

        minuteBeforeViewList = ArrayList<TextView>(4)
        minuteBeforeViewList.add(findViewById<TextView>(R.id.nurse_time_tv) as TextView)
        minuteBeforeViewList.add(findViewById<TextView>(R.id.sleep_time_tv) as TextView)
        minuteBeforeViewList.add(findViewById<TextView>(R.id.awake_time_tv) as TextView)
        minuteBeforeViewList.add(findViewById<TextView>(R.id.diaper_time_tv) as TextView)
        // minutesBefore is still 0 here, so this call returns at once and changes no label.
        hideMinuteViews()

        // The preference defaults to true, so on first launch the float stays visible.
        if (!isFloatShown) {
            floatHandler.hide()
        }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout) as DrawerLayout
        val toggle = ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close)
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        val recordList = findViewById<RecordRecyclerView>(R.id.record_list) as RecordRecyclerView
        // Records are reloaded on every open, so entries added since the last open appear, and the
        // refresh handler runs only between open and close.
        drawer.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

            }

            override fun onDrawerOpened(drawerView: View) {
                RecordManager.instance.loadRecords()
                recordList.setRecords(RecordManager.instance.records, animate = !firstOpen)
                firstOpen = false

                recordList.refreshHandler.start()

                // Set again on each open; the new listener replaces the earlier one on the same
                // toolbar.
                val innerToolbar = drawerView.findViewById<Toolbar>(R.id.drawer_toolbar) as Toolbar
                innerToolbar.setNavigationOnClickListener({
                    drawer.closeDrawers()
                })
            }

            override fun onDrawerClosed(drawerView: View) {
                recordList.refreshHandler.stop()
            }

            override fun onDrawerStateChanged(newState: Int) {

            }
        })

        bindTimeButton(R.id.nurse_btn, EventRecord.nurseType)
        bindTimeButton(R.id.sleep_btn, EventRecord.sleepType)
        bindTimeButton(R.id.awake_btn, EventRecord.awakeType)
        bindTimeButton(R.id.diaper_btn, EventRecord.diaperType)

        // Prepare the stored records off the main thread
        thread {
            RecordManager.instance.prepare()
        }
    }

    /**
     * Covers a drawer restored in the open state: records are loaded and shown here directly.
     * After a fresh onCreate, firstOpen is still true, so the list is set without animation. The
     * refresh handler is not started on this path.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout) as DrawerLayout

        if (drawer.isDrawerOpen(Gravity.START)) {
            RecordManager.instance.loadRecords()
            val recordList = findViewById<RecordRecyclerView>(R.id.record_list) as RecordRecyclerView
            recordList.setRecords(RecordManager.instance.records, animate = !firstOpen)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Wires one event button. A click adds a record at now minus minutesBefore, and a long click
     * adds one at a picked time. A type outside the four EventRecord types throws
     * IllegalAccessError when pressed, not when bound.
     */
    private fun bindTimeButton(viewId: Int, type: Byte) {
        val btn = findViewById<View>(viewId)!!
        btn.setOnClickListener {

            // With minutesBefore = 15, the time is now minus 15 * 60000 = 900000 ms.
            val lastTime = System.currentTimeMillis() - (minutesBefore * (60 * 1000))
            val displayEntry = when (type) {
                EventRecord.nurseType ->
                    RecordManager.instance.addNurse(lastTime)
                EventRecord.sleepType ->
                    RecordManager.instance.addSleep(lastTime)
                EventRecord.awakeType ->
                    RecordManager.instance.addAwake(lastTime)
                EventRecord.diaperType ->
                    RecordManager.instance.addDiaper(lastTime)
                else -> throw IllegalAccessError()
            }

            // A short click passes false and then whether a drag offset was applied; the
            // long-click path passes true and false.
            EventLogger.logAdd(type, false, lastTime, minutesBefore > 0)


            displayEntry.showAddSnackbar(it)

            // minutesBefore is not cleared here; the offset and labels change only through
            // onProgress and hideMinuteViews.
            floatHandler.resetPosition()
        }

        btn.setOnLongClickListener {
            // The picked Calendar is used as-is and minutesBefore is ignored on this path.
            TimePickerHelper(this, object : TimePickerHelper.TimeCallback {
                override fun onTimeSelected(calendar: Calendar) {
                    val time = calendar.timeInMillis

                    val displayEntry = when (type) {
                        EventRecord.nurseType ->
                            RecordManager.instance.addNurse(time)
                        EventRecord.sleepType ->
                            RecordManager.instance.addSleep(time)
                        EventRecord.awakeType ->
                            RecordManager.instance.addAwake(time)
                        EventRecord.diaperType ->
                            RecordManager.instance.addDiaper(time)
                        else -> throw IllegalAccessError()
                    }

                    EventLogger.logAdd(type, true, time, false)


                    displayEntry.showAddSnackbar(btn)

                    floatHandler.resetPosition()
                }
            }).dialog.show()
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }

    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is closed.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout) as DrawerLayout
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)

        // The title follows the stored preference, so it matches the float's state after a
        // restart.
        val toggleFloatItem = menu.findItem(R.id.toggle_float)
        if (isFloatShown) {
            toggleFloatItem.setTitle(R.string.hide_time_float)
        } else {
            toggleFloatItem.setTitle(R.string.show_time_float)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Records are cleared only after the user confirms; the snackbar is anchored to nurse_btn.
        if (id == R.id.action_clear) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.clear_data_title)
                    .setNegativeButton(android.R.string.cancel) { dialog, which -> dialog.dismiss() }
                    .setPositiveButton(R.string.clear_data_confirm) { dialog, which ->
                        RecordManager.instance.clearAll()

                        dialog.dismiss()

                        Snackbar.make(findViewById<View>(R.id.nurse_btn)!!, getString(R.string.data_cleared_tips), Snackbar.LENGTH_LONG).show()

                        Answers.getInstance().logCustom(CustomEvent("ClearData"))
                    }.show()

            return true

        } else if (id == R.id.about) {
            // Opens the store page through the market scheme. FLAG_ACTIVITY_NEW_TASK is needed
            // because the start comes from the Application context, not the activity. With no app
            // to handle it, ActivityNotFoundException is caught and a toast is shown. The dialog
            // is dismissed either way.
            AlertDialog.Builder(this)
                    .setTitle(R.string.about)
                    .setPositiveButton(R.string.rate_app) { dialog, which ->
                        val context = MyApplication.APP
                        val uri = Uri.parse("market://details?id=" + context.packageName)
                        val showYourAppIntent = Intent(Intent.ACTION_VIEW, uri)
                        showYourAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            context.startActivity(showYourAppIntent)

                        } catch (anfe: ActivityNotFoundException) {
                            Toast.makeText(context, " unable to find market app", Toast.LENGTH_LONG).show()
                        }
                        dialog.dismiss()
                    }.show()

            return true
        } else if (id == R.id.toggle_float) {
            // Hiding goes through floatHandler.hide, while showing sets the view visible and
            // resets its position. The preference is written in both cases. This branch does not
            // return true, so it falls through to super.
            if (isFloatShown) {
                item.setTitle(R.string.show_time_float)
                floatHandler.hide()
                isFloatShown = false
            } else {
                item.setTitle(R.string.hide_time_float)
                floatHandler.view.visibility = View.VISIBLE
                floatHandler.resetPosition()
                isFloatShown = true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Read from the showFloat preference (default true) on every access, never cached; the setter
     * writes synchronously with commit.
     */
    private var isFloatShown: Boolean
        get() {
            return Prefs.getPreferences().getBoolean("showFloat", true)
        }
        private set(show) {
            Prefs.getPreferences().edit().putBoolean("showFloat", show).commit()
        }

    /**
     * Clears the offset and hides every label; it does nothing while minutesBefore is already 0,
     * so repeated zero progress costs nothing.
     */
    private fun hideMinuteViews() {
        if (minutesBefore == 0) {
            return
        }

        minutesBefore = 0
        for (tv in minuteBeforeViewList) {
            tv.visibility = View.GONE
        }
    }

    /**
     * progress is scaled by MAX_MINUTES and truncated. For example, 0.125 gives 7.5, truncated to
     * 7, which falls in 5..10 and yields 10. The ranges share endpoints and when takes the first
     * match, so exactly 5 gives 5 and 10 gives 10. Any value of 56 or more, including progress
     * above 1, gives 60. Zero or negative progress hides the labels.
     */
    override fun onProgress(progress: Float) {
        val offsetMinutes = (progress * MAX_MINUTES).toInt()
        if (offsetMinutes > 0) {
            // Round the dragged offset up to a five-minute step
            minutesBefore = when (offsetMinutes) {
                in 0..5 -> 5
                in 5..10 -> 10
                in 10..15 -> 15
                in 15..20 -> 20
                in 20..25 -> 25
                in 25..30 -> 30
                in 30..35 -> 35
                in 35..40 -> 40
                in 40..45 -> 45
                in 45..50 -> 50
                in 50..55 -> 55
                else -> 60
            }

            // Every label gets the same text, whichever button it sits by.
            for (tv in minuteBeforeViewList) {
                tv.visibility = View.VISIBLE
                tv.text = getString(R.string.minute_before, minutesBefore)
            }
        } else {
            hideMinuteViews()
        }
    }

    private companion object {
        /**
         * A full drag maps to 60 minutes; it should stay in step with the 60 cap in onProgress.
         */
        private const val MAX_MINUTES = 60
    }

}
