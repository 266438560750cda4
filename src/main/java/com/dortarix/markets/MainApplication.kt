/*
 * Starts EmasPush as the app process is created, before any activity.
 */
package com.dortarix.markets

import android.app.Application

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        EmasPush.init(this)
    }
}
