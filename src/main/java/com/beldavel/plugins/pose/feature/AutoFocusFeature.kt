/*
 * Turns continuous-picture autofocus on in capture requests when the camera lists that mode.
 */
package com.beldavel.plugins.pose.feature

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest

/** Continuous-picture focus, on when the camera offers it. */
class AutoFocusFeature(chars: CameraCharacteristics) : CameraFeature<Boolean> {
    override val debugName = "AutoFocusFeature"
    /**
     * False when the camera reports no autofocus modes at all.
     */
    override var value: Boolean = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
        ?.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) == true

    override fun updateBuilder(builder: CaptureRequest.Builder) {
        // When false, the builder keeps whatever focus mode it already had.
        if (value) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        }
    }
}
