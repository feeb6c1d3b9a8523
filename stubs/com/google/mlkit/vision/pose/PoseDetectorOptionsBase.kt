// Stand-in for ML Kit's PoseDetectorOptionsBase: the type the two option classes share.
package com.google.mlkit.vision.pose

abstract class PoseDetectorOptionsBase
