// Stand-in for the Flutter engine's FlutterLifecycleAdapter: the activity's Lifecycle from a binding.
package io.flutter.embedding.engine.plugins.lifecycle

import androidx.lifecycle.Lifecycle
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

object FlutterLifecycleAdapter {
    @JvmStatic
    fun getActivityLifecycle(binding: ActivityPluginBinding): Lifecycle =
        (binding.lifecycle as HiddenLifecycleReference).lifecycle
}
