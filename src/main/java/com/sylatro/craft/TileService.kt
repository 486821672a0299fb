/*
 * Runs a Quick Settings tile that mirrors whether the VPN tunnel is running and lets the user
 * toggle it. While the tile is visible, onStartListening reads the current tunnel status, paints
 * the tile and registers a receiver for state broadcasts; onStopListening removes that receiver,
 * so live updates arrive only between those two calls. A click opens MainActivity when the tile is
 * inactive, or broadcasts a stop command to the service when it is active.
 */
package com.sylatro.craft

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.util.Log

@TargetApi(Build.VERSION_CODES.N)
class TileService: android.service.quicksettings.TileService() {
    /**
     * Non-null only between onStartListening and onStopListening; it is cleared on stop, so each
     * start registers a fresh instance.
     */
    private var receiver: Receiver? = null

    /**
     * Writes state, label and icon together, then calls updateTile, because tile changes are not
     * shown until pushed; if qsTile is null nothing changes and only the log line runs.
     */
    fun setState(state: Int) {
        qsTile?.state = state
        qsTile?.label = resources.getString(R.string.title)
        qsTile?.icon = Icon.createWithResource(applicationContext, R.drawable.ic_notify)
        qsTile?.updateTile()
        Log.d("com.sylatro.craft", "TileService.setState = " + state)
    }

    override fun onStartListening() {
        Log.d("com.sylatro.craft", "TileService.onStartListening")
        // Seeds the tile from the live tunnel status, since any broadcasts sent while the tile was
        // not listening were missed.
        if (!VpnService.tunnelIsRunning()) {
            Log.i("com.sylatro.craft", "TileService.onStartListening, vpn not running and set state to inactive")
            setState(Tile.STATE_INACTIVE)
        } else {
            Log.i("com.sylatro.craft", "TileService.onStartListening, vpn is running and set state to active")
            setState(Tile.STATE_ACTIVE)
        }
        super.onStartListening()

        receiver = Receiver(this)
        // On API 33 and later the receiver is registered as not exported, so other apps cannot
        // deliver to it; older versions lack that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, IntentFilter("${Constants.BROADCAST_ACTION_UI}.${Constants.EVENT_STATES}"),
                    Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, IntentFilter("${Constants.BROADCAST_ACTION_UI}.${Constants.EVENT_STATES}"))
        }
    }

    override fun onStopListening() {
        Log.d("com.sylatro.craft", "TileService.onStopListening")
        // Must follow a matching onStartListening, which is what created and registered this
        // receiver.
        unregisterReceiver(receiver)
        receiver = null
        super.onStopListening()
    }

    override fun onClick() {
        Log.d("com.sylatro.craft", "TileService.onClick")
        super.onClick()

        // Any other state, such as unavailable or a null tile, leaves the click with no effect.
        when(qsTile?.state) {
            Tile.STATE_INACTIVE -> {
                Log.i("com.sylatro.craft", "TileService.onClick, ready to start ui for enable vpn")
                val intent = Intent(applicationContext, MainActivity::class.java)
                // Needed because the activity is started from a service context rather than from
                // an activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivityAndCollapse(intent)
            }
            Tile.STATE_ACTIVE -> {
                Log.i("com.sylatro.craft", "TileService.onClick, stop vpn")
                // The tile is not changed here; it turns inactive only once the STATE_STOPPED
                // broadcast reaches the receiver.
                VpnManager.sendMsg2Service(this, Constants.MSG_COMMAND, Constants.COMMAND_STOP)
            }
        }
    }

    private class Receiver(val service: TileService) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("com.sylatro.craft", "TileService.Receiver.onReceive")
            if (intent != null) {
                // 2 = tunnel started, 0 = tunnel stopped
                val key = intent.getIntExtra("key", -1)
                // A missing key yields -1 and, like any other unmatched value, leaves the tile
                // unchanged.
                when(key) {
                    Constants.STATE_STARTED -> {
                        Log.d("com.sylatro.craft", "TileService.Receiver.onReceive STARTED")
                        service.setState(Tile.STATE_ACTIVE)
                    }
                    Constants.STATE_STOPPED -> {
                        Log.d("com.sylatro.craft", "TileService.Receiver.onReceive STOPPED")
                        service.setState(Tile.STATE_INACTIVE)
                    }
                }
            }
        }
    }



}
