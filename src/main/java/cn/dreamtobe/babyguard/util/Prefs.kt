/*
 * Returns the private SharedPreferences named Setting, opened through the application instance
 * held in MyApplication.APP.
 */
package cn.dreamtobe.babyguard.util

import android.content.Context
import android.content.SharedPreferences
import cn.dreamtobe.babyguard.MyApplication

class Prefs {
    companion object {

        fun getPreferences(): SharedPreferences {
            return MyApplication.APP.getSharedPreferences("Setting", Context.MODE_PRIVATE)
        }

    }
}
