package com.beldavel.plugins.pose.image

/**
 * 帧数据定义
 */
class FrameMeta(
    val ts: Long, //时间戳
    val rotate: Int, //画面旋转角度
    val width: Int, // 画面width
    val height: Int // 画面height
)
