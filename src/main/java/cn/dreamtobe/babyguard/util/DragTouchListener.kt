/*
 * Makes a small view in a RelativeLayout draggable and reports its vertical position as progress
 * through ProgressCallback. The constructor sizes the view, parks it at the top right, installs
 * itself as touch listener and reads the parent's height on each global layout; touches are
 * swallowed until that height is known. Drags move the view by rewriting its layout margins, and a
 * Snackbar tip shows once, when a drag first passes the bottom limit.
 */
package cn.dreamtobe.babyguard.util

import android.app.Activity
import android.content.res.Resources
import android.support.design.widget.Snackbar
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import cn.dreamtobe.babyguard.R

class DragTouchListener(val view: View, private val callback: ProgressCallback) : View.OnTouchListener {

    private var offsetX = 0
    private var offsetY = 0
    /**
     * Largest allowed left margin and also the rest position, e.g. a 1080 px wide screen at
     * density 3 gives 1080 - 120 - 90 = 870.
     */
    private var maxLeft = 0
    /**
     * Parent height minus margin, updated on every global layout; while it is 0, onTouch ignores
     * every event.
     */
    private var maxTop = 0
    private var startTop = 0
    private var buttonSize = 0
    private var hiddenMargin = 0
    private var margin = 0
    private var tipPending = false

    init {
        val metrics = DisplayMetrics()
        (view.context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
        buttonSize = dpToPx(40)
        margin = dpToPx(30)
        maxLeft = metrics.widthPixels - buttonSize - margin
        startTop = margin
        hiddenMargin = -buttonSize
        resetPosition()
        view.setOnTouchListener(this)
        (view.parent as ViewGroup).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                maxTop = (view.parent as ViewGroup).measuredHeight - margin
            }
        })
        tipPending = true
    }

    /**
     * Does nothing for a GONE view; otherwise swaps in fresh params at the rest spot, dims the
     * view and reports progress 0.
     */
    fun resetPosition() {
        if (view.visibility != View.GONE) {
            val params = RelativeLayout.LayoutParams(buttonSize, buttonSize)
            params.leftMargin = maxLeft
            params.topMargin = startTop
            view.layoutParams = params
            view.alpha = 0.2f
            callback.onProgress(0f)
        }
    }

    @SuppressWarnings("deprecation")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (maxTop == 0) return true
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                val params = view.layoutParams as RelativeLayout.LayoutParams
                view.alpha = 1f
                // Stores the finger's offset from the view's corner, so moves keep that offset
                // instead of snapping the corner to the finger.
                offsetX = x - params.leftMargin
                offsetY = y - params.topMargin
            }

            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                view.alpha = 0.2f
            }

            MotionEvent.ACTION_MOVE -> {
                val params = view.layoutParams as RelativeLayout.LayoutParams
                var top = y - offsetY

                // Out-of-range values keep the previous margin on that axis rather than clamping
                // to the bound, so a quick move past a limit can stop short of it.
                if (top < margin) {
                    top = params.topMargin
                }
                if (top > maxTop - buttonSize) {
                    if (tipPending) {
                        tipPending = false
                        Snackbar.make(view, view.context.getString(R.string.time_adjust_tips), Snackbar.LENGTH_SHORT).show()
                    }
                    top = params.topMargin
                }
                var left = x - offsetX
                if (left > maxLeft) {
                    left = params.leftMargin
                }
                if (left < margin) {
                    left = params.leftMargin
                }
                params.leftMargin = left
                params.topMargin = top
                params.rightMargin = hiddenMargin
                params.bottomMargin = hiddenMargin

                view.layoutParams = params
                // E.g. with margin 90, button 120 and a 2000 px parent, maxTop is 1910, and top
                // 1000 gives 910 / 1790 ≈ 0.51; values under 0.01 snap to 0.
                var progress = (top - margin).toFloat() / (maxTop - buttonSize)
                if (progress < 0.01f) progress = 0f
                callback.onProgress(progress)
            }
        }
        return true
    }

    fun hide() {
        // Resets before hiding because resetPosition skips views that are already GONE.
        resetPosition()
        view.visibility = View.GONE
    }

    companion object {
        /**
         * Uses the system density and truncates, e.g. 40 dp at density 2.625 gives 105 px.
         */
        fun dpToPx(size: Int): Int {
            return (size * Resources.getSystem().displayMetrics.density).toInt()
        }
    }

    interface ProgressCallback {
        fun onProgress(progress: Float)
    }
}
