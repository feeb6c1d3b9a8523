// Stand-in for the Flutter engine's PlatformChannel: only its DeviceOrientation values.
package io.flutter.embedding.engine.systemchannels

class PlatformChannel {
    enum class DeviceOrientation { PORTRAIT_UP, PORTRAIT_DOWN, LANDSCAPE_LEFT, LANDSCAPE_RIGHT }
}
