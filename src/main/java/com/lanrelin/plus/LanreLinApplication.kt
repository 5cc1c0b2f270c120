package com.lanrelin.plus

import android.app.Application
import android.content.Context

class LanreLinApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        var appContext: Context? = null
            private set
    }
}
