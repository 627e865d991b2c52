package cn.dreamtobe.babyguard.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class ChartContainerScrollView : ScrollView {

    var downX = 0f
    var downY = 0f

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // When try to scroll chart view on horizontal axis, ScrollView will intercept the move/up event and scroll itself.
        // So, @false is returned without call super method depend on horizontal movement.

        val eventX = ev.x
        val eventY = ev.y

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // Each gesture's origin is reset here; DOWN itself is never intercepted.
                downX = eventX
                downY = eventY
            }

            // A move counts as horizontal once horizontal travel exceeds half the vertical travel
            // (dx 10, dy 15: 10 > 7.5), so the child chart keeps the gesture.
            MotionEvent.ACTION_MOVE -> if (Math.abs(eventX - downX) > Math.abs(eventY - downY) * 0.5f) {
                return false
            }
        }

        return super.onInterceptTouchEvent(ev)
    }
}
