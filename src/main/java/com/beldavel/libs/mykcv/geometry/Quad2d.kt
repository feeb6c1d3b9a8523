/*
 * Four-corner region built from a rectangle or from four unordered points, which fromPoints sorts
 * into corners. Convexity is judged by cross-product signs across both diagonals, perspectiveSize
 * takes the longest of each pair of opposite edges, and scale re-sorts the scaled corners.
 */
package com.beldavel.libs.mykcv.geometry

import android.util.Size

class Quad2d(
  @JvmField val tl: Point2d,
  @JvmField val tr: Point2d,
  @JvmField val br: Point2d,
  @JvmField val bl: Point2d
) {

  constructor(rect: Rect2d) : this(
    tl = Point2d(rect.left, rect.top),
    tr = Point2d(rect.right, rect.top),
    br = Point2d(rect.right, rect.bottom),
    bl = Point2d(rect.left, rect.bottom)
  )

  override fun toString(): String {
    return "Quad2d{[ $tl, $tr, $br, $bl ]}"
  }

  // Convex when each diagonal separates the two corners not on it.
  fun isConvex(): Boolean {
    val o = tl
    val a = tr
    val b = bl
    val c = br

    val oa = Point2d(a.x - o.x, a.y - o.y)
    val ob = Point2d(b.x - o.x, b.y - o.y)
    val oc = Point2d(c.x - o.x, c.y - o.y)

    // Positive when a and b lie on opposite sides of the diagonal o–c. For tl(0,0), tr(1,0),
    // bl(0,1), br(1,1) both cross products are 1, so prod1 is 1.
    val prod1 = (oa.x * oc.y - oa.y * oc.x) * (oc.x * ob.y - oc.y * ob.x)

    val ac = Point2d(c.x - a.x, c.y - a.y)
    val ab = Point2d(b.x - a.x, b.y - a.y)
    val ao = Point2d(o.x - a.x, o.y - a.y)

    val prod2 = (ac.x * ab.y - ac.y * ab.x) * (ab.x * ao.y - ab.y * ao.x)

    // Strict comparison makes collinear or touching corners count as non-convex.
    return (prod1 > 0 && prod2 > 0)
  }

  val perspectiveSize: Size
    get() {
      val topW: Double = tl.distanceTo(tr)
      val bottomW: Double = bl.distanceTo(br)
      // The longer edge wins; for example, top 100.4 and bottom 90.7 give a width of 100 after
      // toInt truncation.
      val w = topW.coerceAtLeast(bottomW)

      val leftH: Double = tl.distanceTo(bl)
      val rightH: Double = tr.distanceTo(br)
      val h = leftH.coerceAtLeast(rightH)

      return Size(w.toInt(), h.toInt())
    }

  fun scale(ratio: Float): Quad2d {
    return fromPoints(
      a = tl.scale(ratio),
      b = tr.scale(ratio),
      c = br.scale(ratio),
      d = bl.scale(ratio)
    )
  }

  companion object {
    fun fromPoints(a: Point2d, b: Point2d, c: Point2d, d: Point2d): Quad2d {

      // The two smallest x values become the left corners, then the smaller y in each pair becomes
      // the top corner. sortBy is stable, so ties keep their argument order.
      var points = arrayOf(a, b, c, d)
      points.sortBy {
        it.x
      }
      var leftPoints = arrayOf(points[0], points[1])
      leftPoints.sortBy {
        it.y
      }
      var rightPoints = arrayOf(points[2], points[3])
      rightPoints.sortBy {
        it.y
      }

      val topLeft = leftPoints[0]
      val topRight = rightPoints[0]
      val bottomRight = rightPoints[1]
      val bottomLeft = leftPoints[1]

      return Quad2d(
        topLeft,
        topRight,
        bottomRight,
        bottomLeft
      )
    }
  }
}
