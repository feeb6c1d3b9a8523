// Stand-in for ML Kit's PointF3D: a landmark position.
package com.google.mlkit.vision.common

class PointF3D(val x: Float, val y: Float, val z: Float)
