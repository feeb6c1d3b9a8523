// Stand-in for ML Kit's PoseDetectorOptions: only the detector mode.
package com.google.mlkit.vision.pose.defaults

import com.google.mlkit.vision.pose.PoseDetectorOptionsBase

class PoseDetectorOptions private constructor(mode: Int) : PoseDetectorOptionsBase(mode) {
    class Builder {
        private var mode = STREAM_MODE
        fun setDetectorMode(mode: Int) = apply { this.mode = mode }
        fun build() = PoseDetectorOptions(mode)
    }

    companion object {
        const val STREAM_MODE = 1
        const val SINGLE_IMAGE_MODE = 2
    }
}
