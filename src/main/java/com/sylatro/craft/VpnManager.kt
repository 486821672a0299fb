/*
 * Sends in-app broadcasts between the tunnel service and the UI. Service commands go through
 * sendMsg as an Int key and value pair, while Int, String and map events for the UI are passed to
 * EventManager under the UI action.
 */
package com.sylatro.craft

import android.content.Context
import android.content.Intent

object VpnManager {

    fun sendMsg2Service(ctx: Context, key: Int, value: Int) {
        sendMsg(Constants.BROADCAST_ACTION_SERVICE, ctx, key, value)
    }
    fun sendIntMsg2UI(ctx: Context, name: String, event: Int) {
        EventManager.SendInt(ctx, Constants.BROADCAST_ACTION_UI, name, event)
    }
    fun sendStringMsg2UI(ctx: Context, name: String, event: String) {
        EventManager.SendString(ctx, Constants.BROADCAST_ACTION_UI, name, event)
    }
    fun sendMapIntMsg2UI(ctx: Context, name: String, event: MutableMap<String, Int>) {
        EventManager.SendMapInt(ctx, Constants.BROADCAST_ACTION_UI, name, event)
    }
    private fun sendMsg(action: String, ctx: Context, key: Int, value: Int) {
        try {
            val intent = Intent()
            // Limiting the intent to this package keeps the broadcast within the app.
            intent.setPackage("com.sylatro.craft")
            intent.action = action
            intent.putExtra("key", key)
            intent.putExtra("value", value)
            ctx.sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
