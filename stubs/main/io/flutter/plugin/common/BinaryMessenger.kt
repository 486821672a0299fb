// Stand-in for the Flutter embedding's BinaryMessenger, carrying method calls as they are.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result)
}
