// Stand-in for ML Kit's PoseLandmark: one of the 33 body points (types 0..32).
package com.google.mlkit.vision.pose

import com.google.mlkit.vision.common.PointF3D

class PoseLandmark(val landmarkType: Int, val position3D: PointF3D, val inFrameLikelihood: Float)
