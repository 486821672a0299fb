// Stand-in for the Flutter embedding's MethodCall: the name of the method that the Dart side calls.
package io.flutter.plugin.common

class MethodCall(val method: String)
