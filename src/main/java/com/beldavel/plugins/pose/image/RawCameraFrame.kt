/*
 * Base frame that owns a bitmap, with a count that starts at one for its creator.
 */
package com.beldavel.plugins.pose.image

import android.graphics.Bitmap

/**
 * 最底层画面定义
 */
class RawCameraFrame(
    override val bitmap: Bitmap,
    override val meta: FrameMeta
) : CameraFrame {

    @Volatile
    var mRef = 1

    @Synchronized
    override fun refCnt(): Int {
        return mRef
    }

    @Synchronized
    override fun retain() {
        mRef++
    }

    @Synchronized
    override fun release() {
        // When the count reaches zero the bitmap is recycled, and any later use of it is invalid.
        mRef--
        if (mRef <= 0) {
            bitmap.recycle()
        }
    }
}
