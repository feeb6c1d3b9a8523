// Stand-in for ML Kit's PoseDetection: hands out pose detectors.
package com.google.mlkit.vision.pose

object PoseDetection {
    @JvmStatic
    fun getClient(options: PoseDetectorOptionsBase) = PoseDetector()
}
