/*
 * Holds the shared codes and names used across the app: service state values, event type tags, a
 * command message with its two commands, the Flutter preferences file name, event names and
 * broadcast action prefixes.
 */
package com.sylatro.craft

object Constants {
    const val AOX_PACKAGE = "com.sylatro.craft"
    const val STATE_STOPPED = 0
    const val STATE_STARTING = 1
    const val STATE_STARTED = 2
    const val STATE_STOPPING = 3
    const val STATE_RESTARTING = 4
    const val EVENT_TYPE_INT = 1
    const val EVENT_TYPE_STRING = 2
    const val EVENT_TYPE_MAP_INT = 3
    const val MSG_COMMAND = 2
    const val COMMAND_STOP = 1
    const val COMMAND_RELOAD = 2
    // plugin
    const val SHARED_PREFERENCE_NAME = "FlutterSharedPreferences"
    // plugin event
    const val EVENT_STATES = "event_states"
    const val EVENT_ACTIVE = "event_active"
    const val EVENT_STATS = "event_stats"
    // broadcast action
    const val BROADCAST_ACTION_SERVICE = "$AOX_PACKAGE.action.service"
    const val BROADCAST_ACTION_UI = "$AOX_PACKAGE.action.ui"
}
