/*
 * Exercises MainActivity's toolbar menu: clearing records behind a confirmation, the float-button
 * toggle kept in the "Setting" preferences, the rate action that opens a store page, and analytics
 * lines logged across the activity's lifecycle. pick() triggers an item directly and returns the
 * newest dialog; press() clicks a button and idles so posted work finishes.
 */
package cn.dreamtobe.babyguard

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import cn.dreamtobe.babyguard.analytics.UsageStats
import cn.dreamtobe.babyguard.model.RecordManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    private fun menu(activity: MainActivity) = activity.view<Toolbar>(R.id.toolbar).menu

    /** Picks a menu item and returns the dialog it opens, if any. */
    private fun pick(activity: MainActivity, item: Int): AlertDialog? {
        // Lets work posted during launch finish before the menu is used.
        idle()
        menu(activity).performIdentifierAction(item, 0)
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        idle()
    }

    @Test
    fun clearAsksThenDeletesEveryRecord() {
        val activity = launchMain().get()
        activity.view<View>(R.id.nurse_btn).performClick()
        activity.view<View>(R.id.sleep_btn).performClick()

        val cancelled = pick(activity, R.id.action_clear)!!
        assertEquals("Clear all records?", cancelled.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        // Cancelling leaves both records stored.
        cancelled.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, storedRecords().size)

        pick(activity, R.id.action_clear)!!.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, RecordManager.records.size)
        assertEquals(0, storedRecords().size)
        assertEquals("All records cleared", snackbar(activity).first)
        // The clear event carries no attributes.
        assertEquals("ClearData {}", answers().last())
    }

    @Test
    fun floatButtonChoiceIsStoredAndKeptAfterRestart() {
        val activity = launchMain().get()
        val fab = activity.view<View>(R.id.fab)
        // Hiding writes showFloat as false; a missing key reads as shown, given the default of
        // true below.
        pick(activity, R.id.toggle_float)
        assertEquals(View.GONE, fab.visibility)
        assertEquals("Show time button", menu(activity).findItem(R.id.toggle_float).title.toString())
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("Setting", 0).getBoolean("showFloat", true))

        // A new activity reads the stored choice, so the button stays hidden and the menu title
        // still offers to show it.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals(View.GONE, restarted.view<View>(R.id.fab).visibility)
        assertEquals("Show time button", menu(restarted).findItem(R.id.toggle_float).title.toString())

        pick(restarted, R.id.toggle_float)
        val shown = restarted.view<View>(R.id.fab)
        assertEquals(View.VISIBLE, shown.visibility)
        // Shown again, the button sits at its starting top margin of 30 px.
        assertEquals(30, (shown.layoutParams as RelativeLayout.LayoutParams).topMargin)
        assertEquals("Hide time button", menu(restarted).findItem(R.id.toggle_float).title.toString())
    }

    @Test
    fun rateOpensTheStoreOrSaysThereIsNone() {
        val activity = launchMain().get()
        val app = RuntimeEnvironment.getApplication()
        // With activity checking on, starting an intent that nothing resolves fails, so the first
        // press takes the no-store path and shows a toast.
        shadowOf(app).checkActivities(true)
        pick(activity, R.id.about)!!.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast())

        val market = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=cn.dreamtobe.babyguard"))
        // Registering a resolver for the store intent lets the second press start it.
        shadowOf(app.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" }
        })
        pick(activity, R.id.about)!!.press(DialogInterface.BUTTON_POSITIVE)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(market.action to market.data, started.action to started.data)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun analyticsLogInstallOnceUsageOnPauseAndLifetimeOnDestroy() {
        val controller = launchMain()
        // A second launch must not log the install event again; only one NewAppInstall line is
        // expected.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(listOf("NewAppInstall {channel=dev, version=2.1.1}"), answers().filter { it.startsWith("NewAppInstall") })

        controller.pause()
        // Pausing logs the time spent on the home page as mm:ss, under a minute here.
        assertTrue(answers().last(), answers().last().matches(Regex("HomePage \\{usage=00m:\\d\\ds}")))
        controller.stop().destroy()
        // Destroying logs the activity's lifetime along with its creation stamp.
        assertTrue(answers().last(), answers().last().matches(Regex("ActivityOnDestroy \\{onCreateStamp=\\d+, liveTime=00m:\\d\\ds, channel=dev, type=HomePage}")))

        // 3725000 ms is 62 min 5 s; minutes are not carried into hours.
        assertEquals("62m:05s", UsageStats.formatDuration(3725000))
    }
}
