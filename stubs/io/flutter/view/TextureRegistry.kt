// Stand-in for the Flutter engine's TextureRegistry: surface textures handed out to plug-ins.
package io.flutter.view

import android.graphics.SurfaceTexture

interface TextureRegistry {
    fun createSurfaceTexture(): SurfaceTextureEntry

    interface SurfaceTextureEntry {
        fun surfaceTexture(): SurfaceTexture
        fun id(): Long
        fun release()
    }
}
