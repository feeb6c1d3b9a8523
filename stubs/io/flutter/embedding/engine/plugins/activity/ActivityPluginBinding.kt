// Stand-in for the Flutter engine's ActivityPluginBinding: the activity, its lifecycle and
// permission results.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityPluginBinding {
    val activity: Activity

    /** A HiddenLifecycleReference; read it through FlutterLifecycleAdapter. */
    val lifecycle: Any

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener)
}
