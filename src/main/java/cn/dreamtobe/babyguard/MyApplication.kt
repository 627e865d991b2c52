/*
 * Publishes the Application instance as APP once onCreate runs, for context access anywhere.
 */
package cn.dreamtobe.babyguard

import android.app.Application

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        APP = this
    }

    companion object {
        lateinit var APP: Application
    }
}
