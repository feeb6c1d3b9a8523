// Stand-in for the Flutter engine's HiddenLifecycleReference: wraps the activity's lifecycle.
package io.flutter.embedding.engine.plugins.lifecycle

class HiddenLifecycleReference(val lifecycle: LocalLifecycle)
