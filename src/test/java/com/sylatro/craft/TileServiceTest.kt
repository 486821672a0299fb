/*
 * Checks the quick-settings tile against the tunnel. A listening TileService holds a receiver for
 * the event_states broadcast and sets its tile's state from it. onClick either opens the app or
 * stops the tunnel, depending on that state. Tunnel start and cleanup come from TunnelTest, and
 * idle() runs the main looper so that broadcasts reach the receiver before each check.
 */
package com.sylatro.craft

import android.content.Intent
import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TileServiceTest : TunnelTest() {
    /**
     * onStartListening is called by hand, as the system would when the tile is shown.
     */
    private fun listeningTile() = Robolectric.buildService(TileService::class.java).create().get().apply { onStartListening() }

    private fun listensToStates() =
        shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction("com.sylatro.craft.action.ui.event_states") }

    @Test
    fun tileFollowsTunnelState() {
        val tileService = listeningTile()
        val tile = tileService.qsTile
        assertEquals(Tile.STATE_INACTIVE, tile.state)
        assertEquals("Craft", tile.label)
        assertEquals(R.drawable.ic_notify, tile.icon.resId)

        val vpn = startService()
        idle()
        assertEquals(Tile.STATE_ACTIVE, tile.state)
        // A tile that starts listening while the tunnel runs shows active at once, with no
        // broadcast. It then stops listening, so only the first tile's receiver stays registered.
        listeningTile().run {
            assertEquals(Tile.STATE_ACTIVE, qsTile.state)
            onStopListening()
        }
        // A starting state still leaves the tile active.
        VpnManager.sendIntMsg2UI(app, "event_states", Constants.STATE_STARTING)
        idle()
        assertEquals(Tile.STATE_ACTIVE, tile.state)

        vpn.stopTunnnel()
        idle()
        assertEquals(Tile.STATE_INACTIVE, tile.state)

        // The receiver is held while the tile listens and is dropped by onStopListening.
        assertTrue(listensToStates())
        tileService.onStopListening()
        assertFalse(listensToStates())
    }

    @Test
    fun clickOpensAppWhenInactiveAndStopsTunnelWhenActive() {
        val tileService = listeningTile()
        tileService.onClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // NEW_TASK is required because the activity is started from a service, not from an
        // activity.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        val vpn = startService()
        idle()
        tileService.onClick()
        idle()
        assertFalse(VpnService.tunnelIsRunning())
        assertTrue(shadowOf(vpn).isStoppedBySelf)
        assertEquals(Tile.STATE_INACTIVE, tileService.qsTile.state)
    }
}
