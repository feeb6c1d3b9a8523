// Stand-in for ML Kit's PoseDetectorOptionsBase: the detector mode the two option classes carry.
package com.google.mlkit.vision.pose

abstract class PoseDetectorOptionsBase(val detectorMode: Int)
