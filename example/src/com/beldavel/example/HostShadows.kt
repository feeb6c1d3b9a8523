package com.beldavel.example

import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowNativeImageReader
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** A camera frame as the camera hands it out: YUV_420_888, planar (pixel stride 1). */
class HostImage(private val w: Int, private val h: Int, private val ts: Long, yuv: Array<ByteArray>) : Image() {
    @Volatile
    var closed = false
    private val planes: Array<Plane> = arrayOf(HostPlane(yuv[0], w), HostPlane(yuv[1], w / 2), HostPlane(yuv[2], w / 2))

    init {
        mIsImageValid = true
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = ts
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlaneCount() = 3
    override fun getPlanes() = planes

    override fun close() {
        mIsImageValid = false
        closed = true
    }

    class HostPlane(bytes: ByteArray, private val rowStride: Int) : Plane() {
        private val buffer = ByteBuffer.wrap(bytes)
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = buffer
    }
}

/**
 * The camera's side of an ImageReader: a YUV reader hands out the frames the host queues and
 * tells its listener on its handler; other readers work as Robolectric's native one does.
 */
@Implements(value = ImageReader::class, minSdk = 28, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class HostImageReader : ShadowNativeImageReader() {
    @RealObject
    lateinit var reader: ImageReader
    private val frames = ConcurrentLinkedQueue<Image>()
    private var listener: ImageReader.OnImageAvailableListener? = null
    private var handler: Handler? = null
    private val direct get() = reflector(ReaderDirect::class.java, reader)
    private val isCamera get() = reader.imageFormat == ImageFormat.YUV_420_888

    @Implementation
    fun setOnImageAvailableListener(l: ImageReader.OnImageAvailableListener?, h: Handler?) {
        listener = l
        handler = h
        // ImageReader.close() clears its listener through here: only a real listener makes the camera's reader.
        if (isCamera && l != null) camera = this
        direct.setOnImageAvailableListener(l, h)
    }

    @Implementation
    fun acquireNextImage(): Image? = if (isCamera) frames.poll() else direct.acquireNextImage()

    @Implementation
    fun acquireLatestImage(): Image? = if (isCamera) frames.poll() else direct.acquireLatestImage()

    @Implementation
    fun close() {
        if (camera === this) camera = null
        direct.close()
    }

    /** The camera writes a frame: the reader's listener hears of it on its handler. */
    fun deliver(image: Image) {
        frames.add(image)
        val l = listener!!
        handler!!.post { l.onImageAvailable(reader) }
    }

    @ForType(ImageReader::class)
    interface ReaderDirect {
        @Direct
        fun setOnImageAvailableListener(l: ImageReader.OnImageAvailableListener?, h: Handler?)

        @Direct
        fun acquireNextImage(): Image?

        @Direct
        fun acquireLatestImage(): Image?

        @Direct
        fun close()
    }

    companion object {
        /** The open YUV reader the camera session writes to. */
        @Volatile
        var camera: HostImageReader? = null
    }
}

/** A recorder whose input surface can be drawn on: an RGBA reader's, drained on its own thread. */
@Implements(MediaRecorder::class)
class HostMediaRecorder : ShadowMediaRecorder() {
    private var sink: ImageReader? = null
    private var thread: HandlerThread? = null

    @Implementation
    override fun getSurface(): Surface {
        super.getSurface()
        if (sink == null) {
            val t = HandlerThread("recorder-sink").apply { start() }
            sink = ImageReader.newInstance(videoWidth, videoHeight, PixelFormat.RGBA_8888, 2).apply {
                setOnImageAvailableListener({ it.acquireLatestImage()?.close() }, Handler(t.looper))
            }
            thread = t
        }
        return sink!!.surface
    }

    @Implementation
    override fun release() {
        sink?.close()
        thread?.quitSafely()
        sink = null
        super.release()
    }
}
