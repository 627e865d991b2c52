/*
 * Forces the navigation drawer to measure exactly as wide as the screen. Each constructor reads
 * the display width from the hosting Activity, and onMeasure substitutes it for the parent's width
 * spec.
 */
package cn.dreamtobe.babyguard.view

import android.app.Activity
import android.content.Context
import android.support.design.widget.NavigationView
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View

class RecordNavigationView : NavigationView {

    private val mScreenWidth: Int

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        // In the layout editor the width stays 0, so onMeasure measures normally; otherwise the
        // context must be an Activity or the cast throws.
        mScreenWidth = if (isInEditMode) {
            0
        } else {
            val displayMetrics = DisplayMetrics()
            (this.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)

            displayMetrics.widthPixels
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {

        mScreenWidth = if (isInEditMode) {
            0
        } else {
            val displayMetrics = DisplayMetrics()
            (this.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)

            displayMetrics.widthPixels
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        if (mScreenWidth == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            // For example, a 1080-pixel screen gives EXACTLY 1080 whatever width the parent
            // offered, while height keeps the parent's spec.
            val screenWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mScreenWidth, View.MeasureSpec.EXACTLY)
            super.onMeasure(screenWidthMeasureSpec, heightMeasureSpec)
        }
    }
}
