/*
 * Mutable float point that measures straight-line distance to another point and returns scaled
 * copies without changing itself.
 */
package com.beldavel.libs.mykcv.geometry

import kotlin.math.sqrt

class Point2d(
  @JvmField var x: Float = 0f,
  @JvmField var y: Float = 0f
) {
  fun distanceTo(other: Point2d): Double {
    val dx = (x - other.x)
    val dy = (y - other.y)

    return sqrt((dx * dx + dy * dy).toDouble())
  }

  override fun toString(): String {
    return "[$x,$y]"
  }

  fun scale(ratio: Float): Point2d {
    return Point2d(x * ratio, y * ratio)
  }
}
