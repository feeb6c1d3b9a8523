/*
 * Adapts an android.media.Image to ImageProxy, reading size and timestamp from the image and
 * returning the rotation it was built with.
 */
package com.beldavel.plugins.pose

import android.media.Image

data class RawImageProxy(val mImage: Image, val mRotationDegrees: Int) :
    ImageProxy {
    override fun close() {
        // Closing the proxy releases the wrapped Image.
        mImage.close()
    }

    override fun getImage(): Image? {
        return mImage
    }

    override val width: Int get() {
        return mImage.width
    }

    override val height: Int get() {
        return mImage.height
    }

    override val timestamp: Long get() {
        return mImage.timestamp
    }

    override val rotationDegrees: Int get() {
        return mRotationDegrees
    }
}
