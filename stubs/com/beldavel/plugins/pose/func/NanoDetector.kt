// Stand-in for the nanodet detector (its model can't be had): the picture's foreground box,
// labelled "person"; nothing without a foreground.
package com.beldavel.plugins.pose.func

import android.content.res.AssetManager
import android.graphics.Bitmap
import com.beldavel.libs.nanodet.DetBox
import com.google.mlkit.vision.common.internal.Vision

class NanoDetector(assets: AssetManager, useGpu: Boolean) {
    fun detect(bitmap: Bitmap): Array<DetBox> {
        val box = Vision.foreground(bitmap) ?: return emptyArray()
        return arrayOf(DetBox(box.left.toFloat(), box.top.toFloat(), box.width().toFloat(), box.height().toFloat(), "person", 0.9f))
    }
}
