// Stand-in for bzyuvlib's BZYUVUtil: YUV_420_888 to RGBA in Kotlin instead of native code.
package com.luoye.bzyuvlib

import android.media.Image

class BZYUVUtil {
    /**
     * The Image's Y, U and V planes (row and pixel strides honoured) as R, G, B, A bytes per
     * pixel, BT.601 full range (JFIF, as camera YUV is), turned clockwise by [rotate] (0, 90, 180,
     * 270; width and height swap at 90 and 270), then mirrored left-right when [flip].
     */
    fun yuv420pToRGBA(image: Image, flip: Boolean, rotate: Int): ByteArray {
        val w = image.width
        val h = image.height
        val (yp, up, vp) = image.planes
        val outW = if (rotate % 180 == 0) w else h
        val out = ByteArray(w * h * 4)
        for (y in 0 until h) for (x in 0 until w) {
            val luma = yp.buffer.get(y * yp.rowStride + x * yp.pixelStride).toInt() and 0xFF
            val u = (up.buffer.get(y / 2 * up.rowStride + x / 2 * up.pixelStride).toInt() and 0xFF) - 128
            val v = (vp.buffer.get(y / 2 * vp.rowStride + x / 2 * vp.pixelStride).toInt() and 0xFF) - 128
            var dx = when (rotate) { 90 -> h - 1 - y; 180 -> w - 1 - x; 270 -> y; else -> x }
            val dy = when (rotate) { 90 -> x; 180 -> h - 1 - y; 270 -> w - 1 - x; else -> y }
            if (flip) dx = outW - 1 - dx
            val i = (dy * outW + dx) * 4
            out[i] = (luma + 1.402f * v).toInt().coerceIn(0, 255).toByte()
            out[i + 1] = (luma - 0.344136f * u - 0.714136f * v).toInt().coerceIn(0, 255).toByte()
            out[i + 2] = (luma + 1.772f * u).toInt().coerceIn(0, 255).toByte()
            out[i + 3] = -1
        }
        return out
    }
}
