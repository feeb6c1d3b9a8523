package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.jump.JumpArea

/**
 * 跳远测量输入
 *
 * @property area 测量区域
 * @property hipStartTs 起跳的时间戳
 * @property ankleStartTs 起跳分析开始位置的时间戳
 * @property ankleEndTs 跳远结束分析的时间戳
 * @property hipEndTs 跳远结束的时间戳
 * @property tsList 时间戳序列
 */
class JumpMeasureInput(
    val area: JumpArea,
    val hipStartTs: Long,
    val ankleStartTs: Long,
    val ankleEndTs: Long,
    val hipEndTs: Long,
    val tsList: List<Long>,
)
