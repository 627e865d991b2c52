/*
 * Builds a 24-hour TimePickerDialog preset to the current hour and minute, and reports the choice
 * through TimeCallback once the caller shows dialog and the user confirms. The picked hour and
 * minute are set on a Calendar made at construction, so its date and seconds stay those of that
 * moment.
 */
package cn.dreamtobe.babyguard.ui

import android.app.TimePickerDialog
import android.content.Context
import cn.dreamtobe.babyguard.R
import java.util.Calendar

class TimePickerHelper(context: Context, callback: TimeCallback) {

    /**
     * Reused on every confirm, so repeated picks hand the callback the same Calendar instance.
     */
    private val calendar = Calendar.getInstance()
    val dialog: TimePickerDialog

    init {
        val current = Calendar.getInstance()
        val hourOfDay = current.get(Calendar.HOUR_OF_DAY)
        val minute = current.get(Calendar.MINUTE)
        dialog = TimePickerDialog(context, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            calendar.set(Calendar.MINUTE, minute)
            callback.onTimeSelected(calendar)
        }, hourOfDay, minute, true)
        dialog.setTitle(context.getString(R.string.time_picker_title))
    }

    interface TimeCallback{
        fun onTimeSelected(calendar:Calendar)
    }
}
