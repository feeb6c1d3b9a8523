// Stand-in for the Chileaf SDK's rope data: real-time state, status totals per mode and history records.
package com.android.chileaf.fitness.model

class JumpRealTime(
    val mode: Int, val count: Int, val countUpMinute: Int, val countUpSecond: Int,
    val speed: Int, val calorie: Float
)

class JumpRecord(
    val mode: Int, val start: Long, val end: Long, val count: Int,
    val trainMinute: Int, val trainSecond: Int, val speed: Int, val calorie: Float
)

class JumpStatus {
    var stamp = 0L
    var mode = 0
    var goalCount = 0
    var goalJumped = 0
    var goalTrainMinute = 0
    var goalTrainSecond = 0
    var goalCalorie = 0f
    var timeSetMinute = 0
    var timeSetSecond = 0
    var timeJumped = 0
    var timeMinute = 0
    var timeSecond = 0
    var timeCalorie = 0f
    var freeJumped = 0
    var freeTrainMinute = 0
    var freeTrainSecond = 0
    var freeCalorie = 0f
    var totalJumped = 0
    var totalTrain = 0
    var totalCalorie = 0f
}
