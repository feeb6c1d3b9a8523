package com.beldavel.plugins.pose.feature

import android.hardware.camera2.CaptureRequest

/** A setting of the camera that is written to every capture request. */
interface CameraFeature<T> {
    val debugName: String
    var value: T
    fun updateBuilder(builder: CaptureRequest.Builder)
}
