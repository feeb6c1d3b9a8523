/*
 * Callback invoked with the frame whose release was just called.
 */
package com.beldavel.plugins.pose.image

fun interface OnCameraFrameReleaseListener {
    fun onRelease(image: CameraFrame)
}
