package com.sylatro.craft

import android.os.Looper
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the tests that run the tunnel share. */
abstract class TunnelTest {
    protected val app = RuntimeEnvironment.getApplication()

    @After
    fun stopLeftTunnel() {
        // libaox keeps its state for the whole JVM.
        if (VpnService.tunnelIsRunning()) Robolectric.buildService(VpnService::class.java).get().stopTunnel()
    }

    /** Android starting VpnService: onCreate, then onStartCommand. */
    protected fun startService() = Robolectric.buildService(VpnService::class.java).create().startCommand(0, 1).get()

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
