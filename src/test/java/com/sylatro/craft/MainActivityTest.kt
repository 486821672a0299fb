/*
 * Drives MainActivity the way Android and the Dart side would. launch builds it from the
 * manifest's launcher intent and runs it through to resumed. callFromDart sends a method call on
 * the Constants.AOX_PACKAGE channel of the activity's FlutterEngine. Because the channel answers
 * synchronously, the answer is set by the time send returns. Log lines under the aox and
 * AppEventsLogger tags show that the manager and analytics were started, and that the manager was
 * stopped on destroy.
 */
package com.sylatro.craft

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Starts the app as Android's launcher does: the manifest's launcher intent, then onCreate to onResume. */
    private fun launch(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        // The !! and the class-name check fail the test if the manifest has no launcher intent or
        // points it at another class.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Plays the Dart side: calls a method on the channel and returns how it was answered. */
    private fun callFromDart(activity: MainActivity, method: String): String {
        // The answer stays "no answer" if the handler neither succeeds nor reports
        // not-implemented.
        var answer = "no answer"
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(Constants.AOX_PACKAGE, MethodCall(method),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answer = "success $result" }
                override fun notImplemented() { answer = "not implemented" }
            })
        return answer
    }

    private fun aoxLog() = ShadowLog.getLogsForTag("aox").map { it.msg }

    @Test
    fun launchConfiguresEngineAndStartsManagerUntilDestroyed() {
        val controller = launch()
        val activity = controller.get()
        assertNotNull(activity.flutterEngine)
        assertEquals("success official", callFromDart(activity, "getFlavor"))
        assertTrue(aoxLog().contains("startManager: started with assets"))
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").any { it.msg.startsWith("logEvent App Launched") })

        // The stopManager line is expected only after pause, stop and destroy have run.
        controller.pause().stop().destroy()
        assertTrue(aoxLog().contains("stopManager: stopped"))
    }

    @Test
    fun channelAnswersFlavorAndNothingElse() {
        val activity = launch().get()
        assertEquals("success official", callFromDart(activity, "getFlavor"))
        // A method other than getFlavor, here getVersion, is answered as not implemented.
        assertEquals("not implemented", callFromDart(activity, "getVersion"))
    }
}
