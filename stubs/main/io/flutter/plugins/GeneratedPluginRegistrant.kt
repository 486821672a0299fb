// Stand-in for the registrant that Flutter's tools generate: no Flutter plugins exist here, so
// there is nothing to register.
package io.flutter.plugins

import android.util.Log
import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    fun registerWith(flutterEngine: FlutterEngine) {
        Log.d("GeneratedPluginRegistrant", "no plugins to register with $flutterEngine")
    }
}
