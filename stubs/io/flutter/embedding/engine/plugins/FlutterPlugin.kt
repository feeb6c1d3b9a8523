// Stand-in for the Flutter engine's FlutterPlugin: engine attachment and what it hands a plug-in.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(
        val binaryMessenger: BinaryMessenger,
        val textureRegistry: TextureRegistry
    )
}
