package com.beldavel.plugins.pose

import android.media.Image

/**
 * An image proxy which supplies a [android.media.Image], the rotation degrees of the image and
 * the timestamp the image was taken.
 */
interface ImageProxy : AutoCloseable {

    /**
     * @return The [Image] that this [ImageProxy] wraps.
     *
     * @see Image
     */
    fun getImage(): Image

    /**
     * @return The rotation degrees of the image.
     */
    fun getRotationDegrees(): Int

    /**
     * @return The timestamp associated with this image.
     */
    fun getTimestamp(): Long

    /**
     * @return The Image-compliant width of this image. This does not depend on the rotation degrees.
     */
    fun getWidth(): Int

    /**
     * @return The Image-compliant height of this image. This does not depend on the rotation degrees.
     */
    fun getHeight(): Int

    /**
     * Closes this proxy and its associated [Image].
     */
    override fun close()
}
