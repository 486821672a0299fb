/*
 * Logs the availability, loss and link-property changes of whatever network it is registered for.
 * VpnService registers it from Android P onward for a non-VPN internet network. It only logs and
 * keeps no state.
 */
package com.sylatro.craft

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.util.Log

class DefaultNetworkCallback: ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        Log.d("com.sylatro.craft", "NetworkCallback.onAvailable $network")
    }

    override fun onLost(network: Network) {
        Log.d("com.sylatro.craft", "NetworkCallback.onLost")
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        Log.d("com.sylatro.craft", "NetworkCallback.onLinkPropertiesChanged $network }")
    }
}
