/*
 * Ties the plugin lifecycle to PoseMethodCallHandler. onAttachedToEngine keeps the engine binding
 * and loads the SystemProperties cache. Each attach to an activity then builds a new handler from
 * that binding and the activity. Detaching, including for configuration changes, stops the
 * handler's listening and drops it. Activity attach therefore relies on engine attach having
 * happened first.
 */
package com.beldavel.plugins.pose

import android.app.Activity

import com.beldavel.plugins.pose.utils.SystemProperties

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.TextureRegistry

class PosePlugin : FlutterPlugin, ActivityAware {
    private var handler: PoseMethodCallHandler? = null
    private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        SystemProperties.loadCache()
        // Kept so later activity attachments can reach the messenger and texture registry.
        flutterPluginBinding = binding
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        flutterPluginBinding = null
    }

    /**
     * Uses flutterPluginBinding!!, so this throws if the engine binding is missing.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        maybeStartListening(
            binding.activity,
            flutterPluginBinding!!.binaryMessenger,
            object : CameraPermissions.PermissionsRegistry {
                override fun addListener(listener: PluginRegistry.RequestPermissionsResultListener) {
                    binding.addRequestPermissionsResultListener(listener)
                }
            },
            flutterPluginBinding!!.textureRegistry
        )
    }

    override fun onDetachedFromActivity() {
        handler?.stopListening()
        handler = null
    }

    /**
     * A configuration change is handled as a full detach followed by a new attach, so a fresh
     * handler is built.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    private fun maybeStartListening(
        activity: Activity,
        messenger: BinaryMessenger,
        permissionsRegistry: CameraPermissions.PermissionsRegistry,
        textureRegistry: TextureRegistry
    ) {
        // Constructing the handler registers it on the channel; no separate start call is needed.
        handler = PoseMethodCallHandler(
            activity,
            messenger,
            CameraPermissions(),
            permissionsRegistry,
            textureRegistry
        )
    }
}
