/*
 * Builds target boxes from a flat numeric list, five values per box.
 */
package com.beldavel.plugins.pose.model

import android.graphics.Rect

/**
 * 目标检测识别的目标框信息
 *
 * @property tid 目标标识
 * @property crop 目标框区域
 */
class DetBoxInput(
  val tid: Int,
  val crop: Rect
) {
  companion object {
    fun parse(boxes: List<Any>): List<DetBoxInput> {
      val values = boxes.map { (it as Number).toInt() }
      // The values are read in the order tid, left, top, right, bottom. For example,
      // [7,10,20,110,220] gives tid 7 and Rect(10,20,110,220). A list whose size is not a multiple
      // of five throws, and an empty list gives an empty result.
      if (values.size % 5 != 0) {
        throw IllegalArgumentException("invalid OcrBoxInput arguments")
      }
      val result = mutableListOf<DetBoxInput>()
      var i = 0
      while (i < values.size) {
        result.add(
          DetBoxInput(
            values[i],
            Rect(
              values[i + 1],
              values[i + 2],
              values[i + 3],
              values[i + 4]
            )
          )
        )
        i += 5
      }
      return result
    }
  }
}
