/*
 * Checks VpnService from consent to shutdown. MainActivity.startTunnel asks for VPN consent, and
 * the started service builds a tun through ShadowVpnServiceBuilder, goes foreground and broadcasts
 * its state. A command sent from outside then stops it. Each tun is a pipe, so writing a byte into
 * its sink shows whether the reading descriptor is still open. Broadcasts are read back from the
 * application's shadow by their action suffix after com.sylatro.craft.action.ui.
 */
package com.sylatro.craft

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.io.IOException
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import tun.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest : TunnelTest() {
    private fun broadcasts(name: String) =
        shadowOf(app).broadcastIntents.filter { it.action == "com.sylatro.craft.action.ui.$name" }

    /**
     * Writes into the newest tun; this throws IOException once the reading end has been closed.
     */
    private fun tunWrite() = ShadowVpnServiceBuilder.tunnels.last().sink().write(ByteBuffer.wrap(byteArrayOf(1)))

    @Test
    fun startTunnelAsksConsentThenStartsService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // false means consent is still needed: the consent activity is started for result with
        // request code 0, and no service is started yet.
        assertFalse(activity.startTunnel())
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(0, consent.requestCode)
        assertNull(shadowOf(app).nextStartedService)

        // Only an OK result from the consent activity starts VpnService.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(VpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun consentRefusedStartsNothingAndGivenConsentStartsAtOnce() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.startTunnel()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)

        // A null prepare result means consent was already given, so startTunnel answers true and
        // starts the service at once.
        ShadowVpnService.setPrepareResult(null)
        assertTrue(activity.startTunnel())
        assertEquals(VpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun startedServiceRunsTunnelInForeground() {
        val service = startService()
        assertTrue(VpnService.tunnelIsRunning())
        tunWrite()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals("AOX_CHANNEL", notification.channelId)
        assertEquals("Craft: VPN connected", notification.extras.getString(Notification.EXTRA_TITLE))
        // The start is followed by a single event_states broadcast carrying 2 under "key".
        assertEquals(listOf(2), broadcasts("event_states").map { it.getIntExtra("key", -1) })
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction("com.sylatro.craft.action.service") })
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
        // A by-lazy property keeps its Lazy in a field named after the property plus $delegate.
        // Reading that field by reflection gives the network request the service holds, which asks
        // for internet access on a network that is not a VPN.
        val delegate = VpnService::class.java.getDeclaredField("defaultNetworkRequest\$delegate").apply { isAccessible = true }
        val request = (delegate.get(service) as Lazy<*>).value as NetworkRequest
        assertTrue(request.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        assertTrue(request.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))

        val made = ShadowVpnServiceBuilder.tunnels.size
        // A second start command with a new start id builds no further tun and sends no further
        // state.
        service.onStartCommand(Intent(), 0, 2)
        assertEquals(made, ShadowVpnServiceBuilder.tunnels.size)
        assertEquals(1, broadcasts("event_states").size)
    }

    @Test
    fun refusedDescriptorShowsAndSendsNothing() {
        val service = Robolectric.buildService(VpnService::class.java).create().get()
        // -1 is not a valid descriptor, so the tunnel does not start, and no notification or state
        // broadcast follows.
        service.startVpn(-1)
        assertFalse(VpnService.tunnelIsRunning())
        assertNull(shadowOf(service).lastForegroundNotification)
        assertTrue(broadcasts("event_states").isEmpty())
    }

    @Test
    fun stopCommandStopsTunnelAndService() {
        val service = startService()
        // The stop is asked for from a separate MainActivity, and the test runs the main looper
        // before checking the service.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().stopTunnnel()
        idle()
        assertFalse(VpnService.tunnelIsRunning())
        assertThrows(IOException::class.java) { tunWrite() }
        // The states go 2 on start, then 0 on stop.
        assertEquals(listOf(2, 0), broadcasts("event_states").map { it.getIntExtra("key", -1) })
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun reloadCommandOnlyLogs() {
        val service = startService()
        // A reload command leaves the tunnel running and the service up; the service only logs the
        // command.
        VpnManager.sendMsg2Service(app, Constants.MSG_COMMAND, Constants.COMMAND_RELOAD)
        idle()
        assertTrue(VpnService.tunnelIsRunning())
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertTrue(ShadowLog.getLogsForTag("com.sylatro.craft").any { it.msg.endsWith("unexpected reload command") })
    }

    @Test
    fun uiEventsCarryStringAndMapExtras() {
        VpnManager.sendStringMsg2UI(app, "event_active", "on")
        VpnManager.sendMapIntMsg2UI(app, "event_stats", mutableMapOf("up" to 3, "down" to 4))
        val active = broadcasts("event_active").single()
        assertEquals("on", active.getStringExtra("key"))
        // UI broadcasts are addressed to the Constants.AOX_PACKAGE package.
        assertEquals(Constants.AOX_PACKAGE, active.`package`)
        val stats = broadcasts("event_stats").single()
        assertEquals(3, stats.getIntExtra("up", 0))
        assertEquals(4, stats.getIntExtra("down", 0))
        // A map message puts each entry in as its own int extra and adds no "key" extra.
        assertFalse(stats.hasExtra("key"))
    }
}
