// Stand-in for the Facebook SDK's AppEventsLogger (an analytics service, not rebuilt here): it
// logs the events it is given and sends nothing.
package com.facebook.appevents

import android.app.Application
import android.content.Context
import android.util.Log

class AppEventsLogger private constructor(private val context: Context) {
    fun logEvent(eventName: String) {
        Log.i("AppEventsLogger", "logEvent $eventName from ${context.packageName}")
    }

    companion object {
        fun activateApp(application: Application) {
            Log.i("AppEventsLogger", "activateApp ${application.packageName}")
        }

        fun newLogger(context: Context) = AppEventsLogger(context)
    }
}
