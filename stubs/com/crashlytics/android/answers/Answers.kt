// Stand-in for the Answers analytics kit, which no registry serves: each custom event is written
// to android.util.Log under the tag "Answers" instead of being sent.
package com.crashlytics.android.answers

import android.util.Log

class Answers {

    fun logCustom(event: CustomEvent) {
        Log.i("Answers", "${event.name} ${event.attributes}")
    }

    companion object {
        private val instance = Answers()

        @JvmStatic
        fun getInstance() = instance
    }
}
