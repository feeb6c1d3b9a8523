/*
 * Ties the rope handler's life to the activity: the engine binding must arrive first, since
 * onAttachedToActivity reads its messenger with !!, and each attachment builds a handler from the
 * activity, messenger and activity lifecycle.
 */
package com.beldavel.plugins.chileaf_rope_sdk

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter

/**
 * The rope handler exists only while an activity is attached; the engine binding is kept so each
 * activity attachment can build a new one from it.
 */
class ChileafRopeSdkPlugin : FlutterPlugin, ActivityAware {
    private var sdk: ChileafRopeSdk? = null
    private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        flutterPluginBinding = binding
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        flutterPluginBinding = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        sdk = ChileafRopeSdk(
            binding.activity,
            flutterPluginBinding!!.binaryMessenger,
            FlutterLifecycleAdapter.getActivityLifecycle(binding)
        )
    }

    override fun onDetachedFromActivity() {
        sdk?.dispose()
        sdk = null
    }

    /**
     * A rotation disposes the handler, and reattaching builds a fresh one for the new activity, so
     * no handler state carries across a configuration change.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }
}
