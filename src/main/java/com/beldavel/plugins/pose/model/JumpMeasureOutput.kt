package com.beldavel.plugins.pose.model

/**
 * 跳远输出
 * @property distance 距离
 * @property landTs 着陆时间
 * @property cropPath 裁切的图片
 */
class JumpMeasureOutput(val distance: Float, val landTs: Long, val cropPath: String?)
