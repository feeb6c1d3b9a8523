/*
 * Callback told when an ImageProxy is closed, receiving that proxy.
 */
package com.beldavel.plugins.pose

fun interface OnImageCloseListener {
    fun onImageClose(image: ImageProxy)
}
