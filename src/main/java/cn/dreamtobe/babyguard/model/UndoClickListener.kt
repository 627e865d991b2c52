/*
 * Handles the undo action on the add snackbar: it reverses the pending operation, runs the
 * optional callback, then shows a confirmation built from the labels it was given.
 */
package cn.dreamtobe.babyguard.model

import android.support.design.widget.Snackbar
import android.view.View

import cn.dreamtobe.babyguard.R

class UndoClickListener(private val listener: Runnable?, private val anchor: View,
                        private val timeText: String, private val eventName: String,
                        private val action: String) : View.OnClickListener {

    override fun onClick(v: View) {
        RecordManager.undoLast()
        listener?.run()

        Snackbar.make(anchor, anchor.resources.getString(R.string.repeal_success_tips, timeText, eventName, action), Snackbar.LENGTH_LONG).show()
    }
}
