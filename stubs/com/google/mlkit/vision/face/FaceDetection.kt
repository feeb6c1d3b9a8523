// Stand-in for ML Kit's FaceDetection: hands out face detectors.
package com.google.mlkit.vision.face

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector()
}
