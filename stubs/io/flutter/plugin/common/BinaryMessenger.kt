// Stand-in for the Flutter engine's BinaryMessenger: the plug-in side of in-process channels.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Registers (or, with null, removes) the handler of calls arriving on [channel]. */
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Sends an event from the plug-in to the Dart side. */
    fun invokeMethod(channel: String, method: String, arguments: Any?)
}
