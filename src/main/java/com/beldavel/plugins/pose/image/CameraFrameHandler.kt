/*
 * Single-method callback that receives a camera frame.
 */
package com.beldavel.plugins.pose.image

fun interface CameraFrameHandler {
    fun onFrame(frame: CameraFrame)
}
