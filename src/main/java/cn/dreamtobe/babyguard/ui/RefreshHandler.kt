/*
 * Refreshes a RecordRecyclerView from RecordManager.records once a minute on the main looper.
 * start queues the first delayed message, handleMessage reloads and requeues while running is
 * true, and stop clears running and drops queued messages.
 */
package cn.dreamtobe.babyguard.ui

import android.os.Handler
import android.os.Looper
import android.os.Message
import cn.dreamtobe.babyguard.RecordRecyclerView
import cn.dreamtobe.babyguard.model.RecordManager

class RefreshHandler(private val recyclerView: RecordRecyclerView) : Handler.Callback {

    private val handler = Handler(Looper.getMainLooper(), this)

    var running = false

    /**
     * Each call starts its own message chain, so calling start twice before stop doubles the
     * refresh rate.
     */
    fun start() {
        running = true
        handler.sendEmptyMessageDelayed(0, 60 * 1000)
    }

    fun stop() {
        running = false
        handler.removeCallbacksAndMessages(null)
    }

    override fun handleMessage(message: Message): Boolean {
        recyclerView.setRecords(RecordManager.records, false)
        if (running)
            handler.sendEmptyMessageDelayed(0, 60 * 1000)
        return true
    }
}
