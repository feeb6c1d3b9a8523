// Stand-in for the Flutter engine's MethodChannel: a named channel on a BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }

    /**
     * Arguments pass to the messenger unencoded, unlike Flutter, whose codec rejects values it
     * cannot serialise.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.invokeMethod(name, method, arguments)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
