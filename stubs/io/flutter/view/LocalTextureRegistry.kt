// Stand-in for the Flutter engine's texture registry, host side: ids 0, 1, 2... each backed by a
// real SurfaceTexture.
package io.flutter.view

import android.graphics.SurfaceTexture
import java.util.concurrent.atomic.AtomicLong

class LocalTextureRegistry : TextureRegistry {
    private val nextId = AtomicLong()

    override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry {
        val id = nextId.getAndIncrement()
        val texture = SurfaceTexture(false)
        return object : TextureRegistry.SurfaceTextureEntry {
            override fun surfaceTexture() = texture
            override fun id() = id
            override fun release() = texture.release()
        }
    }
}
