// Stand-in for the Flutter engine's messenger, host side: routes the Dart side's calls to the
// plug-ins' handlers and hands their invokeMethod events to a listener, all in-process.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class LocalBinaryMessenger : BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    /** Receives every invokeMethod of the plug-ins. */
    @Volatile
    var eventListener: ((channel: String, method: String, arguments: Any?) -> Unit)? = null

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun invokeMethod(channel: String, method: String, arguments: Any?) {
        eventListener?.invoke(channel, method, arguments)
    }

    /**
     * A call from the Dart side, run on the calling thread; unknown channels answer notImplemented,
     * and an exception of the handler is answered as an error, as the engine does.
     */
    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, null)
        }
    }
}
