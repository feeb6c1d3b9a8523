/*
 * Converts an ImageProxy into a RawCameraFrame by turning its YUV image into an upright RGBA
 * bitmap with the library converter and stamping it with the elapsed-realtime clock. Width and
 * height are swapped when rotation is 90 or 270 degrees, so the meta sizes and the bitmap sizes
 * describe the rotated image.
 */
package com.beldavel.plugins.pose.image

import android.graphics.Bitmap
import android.os.SystemClock
import com.luoye.bzyuvlib.BZYUVUtil
import com.beldavel.plugins.pose.ImageProxy
import java.nio.ByteBuffer

/**
 * 将ImageProxy转换成CameraFrame
 */
class CameraFrameFactory : AutoCloseable {
    private val yuvUtil = BZYUVUtil()

    /**
     * 执行完成这个方法后 proxy必须可以安全释放
     */
    fun getCameraFrame(proxy: ImageProxy): CameraFrame{
        val ts = SystemClock.elapsedRealtime()
        val rotate = proxy.rotationDegrees
        val width = proxy.width
        val height = proxy.height
        // For example, a 640x480 image with rotation 90 yields meta and bitmap sizes of 480x640.
        val isVertical = (rotate % 180 == 0)
        val meta = FrameMeta(
            ts,
            rotate,
            if (isVertical) width else height,
            if (isVertical) height else width
        )
        val bitmap = getBitmap(proxy)
        return RawCameraFrame(bitmap, meta)
    }

    /**
     * yuv to rgba
     */
    private fun getBitmap(proxy: ImageProxy): Bitmap {
        val rotate = proxy.rotationDegrees
        val width = proxy.width
        val height = proxy.height
        val isVertical = (rotate % 180 == 0)
        val dstWidth = if (isVertical) width else height
        val dstHeight = if (isVertical) height else width
        val data = yuvUtil.yuv420pToRGBA(proxy.getImage()!!, false, rotate)
        val bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888)
        // The converter output must hold dstWidth*dstHeight*4 bytes for copyPixelsFromBuffer to
        // fill the bitmap.
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data))
        return bitmap
    }

    override fun close() {
    }
}
