package com.beldavel.plugins.pose.model

import android.graphics.Point

/**
 * OCR 检测到的框
 *
 * @property points 四边形的四个点坐标，顺序为：左上、右上、右下、左下
 * @property label 检测到的文本
 * @property score 检测到的得分
 */
class OcrDetBox(val points: List<Point>, val label: String, val score: Float)
