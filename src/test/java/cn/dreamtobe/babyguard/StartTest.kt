/*
 * Resolves the launcher intent through the package manager, builds whichever activity it names,
 * and checks the toolbar title, the four button labels in order and the visible floating button
 * after printing them.
 */
package cn.dreamtobe.babyguard

import android.content.Intent
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app started as its launcher starts it; also the README's start command, which prints the home screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherOpensHomeScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The application object must be MyApplication.
        assertTrue(app is MyApplication)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The !! fails the test when no launcher activity is declared for the package.
        val info = app.packageManager.resolveActivity(launch, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<MainActivity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        val toolbar = activity.view<Toolbar>(R.id.toolbar)
        val words = listOf(R.id.nurse_btn, R.id.sleep_btn, R.id.awake_btn, R.id.diaper_btn)
                .map { activity.view<Button>(it).text.toString() }
        val fab = activity.view<View>(R.id.fab)
        println("Home screen: toolbar \"${toolbar.title}\", buttons $words, floating button " +
                if (fab.visibility == View.VISIBLE) "shown" else "hidden")

        // The title must equal the app_name string.
        assertEquals(activity.getString(R.string.app_name), toolbar.title)
        assertEquals(listOf("Nurse", "Sleep", "Awake", "Diaper"), words)
        assertEquals(View.VISIBLE, fab.visibility)
    }
}
