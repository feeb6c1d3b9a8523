// Stand-in for ML Kit's FaceDetectorOptions: the one performance mode the project asks for.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
    }
}
