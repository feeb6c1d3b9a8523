// Stand-in for the Flutter engine's activity binding, host side: hands the system's permission
// answers to the plug-ins and owns a working lifecycle the host moves.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.embedding.engine.plugins.lifecycle.LocalLifecycle
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.CopyOnWriteArrayList

class LocalActivityPluginBinding(override val activity: Activity) : ActivityPluginBinding {
    private val listeners = CopyOnWriteArrayList<PluginRegistry.RequestPermissionsResultListener>()

    override val lifecycle = HiddenLifecycleReference(LocalLifecycle())

    override fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        listeners.add(listener)
    }

    /** Every listener hears the answer; true when any of them handled it. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        var handled = false
        for (listener in listeners) {
            handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled
        }
        return handled
    }
}
