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
    fun getImage(): Image?

    /**
     * @return The rotation degrees of the image.
     */
    val rotationDegrees: Int

    /**
     * @return The timestamp associated with this image.
     */
    val timestamp: Long

    /**
     * @return The Image-compliant width of this image. This does not depend on the rotation degrees.
     */
    val width: Int

    /**
     * @return The Image-compliant height of this image. This does not depend on the rotation degrees.
     */
    val height: Int

    /**
     * Closes this proxy and its associated [Image].
     */
    override fun close()
}
