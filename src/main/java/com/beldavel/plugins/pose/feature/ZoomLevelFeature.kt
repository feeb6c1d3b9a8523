/*
 * Applies digital zoom by setting a centred crop of the active sensor array on each capture
 * request.
 */
package com.beldavel.plugins.pose.feature

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest

/** Digital zoom as a centre crop of the active sensor array. */
class ZoomLevelFeature(chars: CameraCharacteristics) : CameraFeature<Float> {
    private val activeArray: Rect? = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
    val minimumZoomLevel = 1f
    /**
     * 1 when the camera reports no maximum.
     */
    val maximumZoomLevel: Float = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f

    override val debugName = "ZoomLevelFeature"
    override var value: Float = minimumZoomLevel

    override fun updateBuilder(builder: CaptureRequest.Builder) {
        // Without an active array, no crop is set. For example, a 1280x960 array at zoom 2 gives a
        // 640x480 crop from (320, 240) to (960, 720).
        val area = activeArray ?: return
        val w = (area.width() / value).toInt()
        val h = (area.height() / value).toInt()
        val left = (area.width() - w) / 2
        val top = (area.height() - h) / 2
        builder.set(CaptureRequest.SCALER_CROP_REGION, Rect(left, top, left + w, top + h))
    }
}
