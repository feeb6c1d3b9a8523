package com.beldavel.plugins.pose

import android.media.Image

/**
 * Closing this proxy closes the wrapped Image, so it must not be read after close.
 */
data class RawImageProxy(val mImage: Image, val mRotationDegrees: Int) :
    ImageProxy {
    override fun close() {
        mImage.close()
    }

    /**
     * Always non-null despite the nullable signature.
     */
    override fun getImage(): Image? {
        return mImage
    }

    override fun getWidth(): Int {
        return mImage.width
    }

    override fun getHeight(): Int {
        return mImage.height
    }

    override fun getTimestamp(): Long {
        return mImage.timestamp
    }

    override fun getRotationDegrees(): Int {
        return mRotationDegrees
    }
}
