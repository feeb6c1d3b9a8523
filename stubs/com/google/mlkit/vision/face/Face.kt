// Stand-in for ML Kit's Face: its box and head angles.
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face(val boundingBox: Rect, val headEulerAngleX: Float, val headEulerAngleY: Float, val headEulerAngleZ: Float)
