package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.jump.JumpFootInfo

/**
 * 跳远测量
 * @property ts 时间戳
 * @property crop 裁切的图片
 * @property info 跳远分析结果
 */
class JumpMeasure(val ts: Long, val crop: CvImg, val info: JumpFootInfo)
