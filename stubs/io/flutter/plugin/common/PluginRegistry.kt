// Stand-in for the Flutter engine's PluginRegistry: only its permission-result listener.
package io.flutter.plugin.common

interface PluginRegistry {
    fun interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    }
}
