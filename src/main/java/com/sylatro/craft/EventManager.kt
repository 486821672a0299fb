/*
 * Sends broadcasts that carry one event value and are limited to the app's own package. Each
 * companion sender builds the action as "<action>.<name>", attaches its payload as extras and
 * broadcasts through the Context it is given. Callers therefore use them statically. Each sender
 * catches its own exceptions.
 */
package com.sylatro.craft

import android.content.Context
import android.content.Intent

import io.flutter.embedding.engine.FlutterEngine

class EventManager (context: Context, flutterEngine: FlutterEngine) {
    private val flutterEngine: FlutterEngine
    private val context: Context

    init {
        this.context = context
        this.flutterEngine = flutterEngine
    }

    companion object {
        /**
         * Example: SendInt(ctx, Constants.BROADCAST_ACTION_UI, Constants.EVENT_STATES,
         * Constants.STATE_STARTED) broadcasts "com.sylatro.craft.action.ui.event_states" with the
         * Int extra "key" = 2. Any exception is printed and swallowed, so the caller gets no
         * failure signal.
         */
        fun SendInt(context: Context, action: String, name: String, event: Int) {
            try {
                val intent = Intent()
                // Setting the package keeps the broadcast from reaching receivers in other apps.
                intent.setPackage(Constants.AOX_PACKAGE)
                intent.action = "$action.$name"
                intent.putExtra("key", event)
                context.sendBroadcast(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
        }

        fun SendString(context: Context, action: String, name: String, event: String) {
            try {
                val intent = Intent()
                intent.setPackage(Constants.AOX_PACKAGE)
                intent.action = "$action.$name"
                intent.putExtra("key", event)
                context.sendBroadcast(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
        }

        /**
         * Unlike the other two senders, this one adds no "key" extra. Each map entry becomes its
         * own Int extra under the entry's key, so receivers must know those names. An empty map
         * sends the action with no extras.
         */
        fun SendMapInt(context: Context, action: String, name: String, event: MutableMap<String, Int>) {
            try {
                val intent = Intent()
                intent.setPackage(Constants.AOX_PACKAGE)
                intent.action = "$action.$name"
                for (entry in event) {
                    intent.putExtra(entry.key, entry.value)
                }
                context.sendBroadcast(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
        }
    }
}
