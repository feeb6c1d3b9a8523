// Stand-in for the Flutter engine's ActivityAware: activity attachment of a plug-in.
package io.flutter.embedding.engine.plugins.activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
