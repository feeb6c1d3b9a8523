/*
 * Axis-aligned float rectangle stored as its four edges, with width and height found by
 * subtraction and a bounding box built from a list of points.
 */
package com.beldavel.libs.mykcv.geometry

class Rect2d(
  @JvmField
  var left: Float = 0f,
  @JvmField
  var top: Float = 0f,
  @JvmField
  var right: Float = 0f,
  @JvmField
  var bottom: Float = 0f
) {
  fun getWidth(): Float {
    return right - left
  }

  fun getHeight(): Float {
    return bottom - top
  }

  /**
   * A width or height of zero or less counts as empty.
   */
  val isEmpty: Boolean get() = left >= right || top >= bottom

  companion object {
    fun fromLTWH(left: Float, top: Float, width: Float, height: Float): Rect2d {
      return Rect2d(left, top, left + width, top + height)
    }

    fun bounding(pts: List<Point2d>): Rect2d {
      // Starting from the first point avoids sentinel values; an empty list throws here.
      val start = pts[0]
      var (minX, minY) = Pair(start.x, start.y)
      var (maxX, maxY) = Pair(start.x, start.y)
      for (pt in pts) {
        val x = pt.x
        val y = pt.y
        if(x < minX) minX = x
        if(x > maxX) maxX = x
        if(y < minY) minY = y
        if(y > maxY) maxY = y
      }
      return Rect2d(minX, minY, maxX, maxY)
    }
  }
}
