// Stand-in for ML Kit's PoseDetectorOptions: the one detector mode the project asks for.
package com.google.mlkit.vision.pose.defaults

import com.google.mlkit.vision.pose.PoseDetectorOptionsBase

class PoseDetectorOptions private constructor() : PoseDetectorOptionsBase() {
    class Builder {
        fun setDetectorMode(mode: Int) = this
        fun build() = PoseDetectorOptions()
    }

    companion object {
        const val SINGLE_IMAGE_MODE = 2
    }
}
