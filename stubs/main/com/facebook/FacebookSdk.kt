// Stand-in for the Facebook SDK (an ad and analytics service, not rebuilt here): it logs what it
// is given and sends nothing.
package com.facebook

import android.content.Context
import android.util.Log

object FacebookSdk {
    fun setApplicationId(applicationId: String) {
        Log.i("FacebookSdk", "setApplicationId $applicationId")
    }

    fun sdkInitialize(applicationContext: Context) {
        Log.i("FacebookSdk", "sdkInitialize ${applicationContext.packageName}")
    }
}
