/*
 * A reference-counted camera image: bitmap, metadata, and a timestamp taken from the metadata.
 */
package com.beldavel.plugins.pose.image

import android.graphics.Bitmap

/**
 * 图像数据
 */
interface CameraFrame {
    //时间戳 ms精度
    val ts: Long get() = meta.ts

    //数据
    val bitmap: Bitmap

    // 相关数据模型
    val meta : FrameMeta

    fun refCnt(): Int

    fun retain()

    fun release()
}
