package com.beldavel.plugins.pose

import com.google.mlkit.vision.pose.Pose

/**
 * 相关数据转换处理
 *
 * output data ordinal:
 * [0 ~ 3] - NOSE x,y,z,p,
 * [4 ~ 7] - LEFT_EYE_INNER x,y,z,p,
 * [8 ~ 11] - LEFT_EYE x,y,z,p,
 * [12 ~ 15] - LEFT_EYE_OUTER x,y,z,p,
 * [16 ~ 19] - RIGHT_EYE_INNER x,y,z,p,
 * [20 ~ 23] - RIGHT_EYE x,y,z,p,
 * [24 ~ 27] - RIGHT_EYE_OUTER x,y,z,p,
 * [28 ~ 31] - LEFT_EAR x,y,z,p,
 * [32 ~ 35] - RIGHT_EAR x,y,z,p,
 * [36 ~ 39] - LEFT_MOUTH x,y,z,p,
 * [40 ~ 43] - RIGHT_MOUTH x,y,z,p,
 * [44 ~ 47] - LEFT_SHOULDER x,y,z,p,
 * [48 ~ 51] - RIGHT_SHOULDER x,y,z,p,
 * [52 ~ 55] - LEFT_ELBOW x,y,z,p,
 * [56 ~ 59] - RIGHT_ELBOW x,y,z,p,
 * [60 ~ 63] - LEFT_WRIST x,y,z,p,
 * [64 ~ 67] - RIGHT_WRIST x,y,z,p,
 * [68 ~ 71] - LEFT_PINKY(?) x,y,z,p,
 * [72 ~ 75] - RIGHT_PINKY(?) x,y,z,p,
 * [76 ~ 79] - LEFT_INDEX x,y,z,p,
 * [80 ~ 83] - RIGHT_INDEX x,y,z,p,
 * [84 ~ 87] - LEFT_THUMB x,y,z,p,
 * [88 ~ 91] - RIGHT_THUMB x,y,z,p,
 * [92 ~ 95] - LEFT_HIP x,y,z,p,
 * [96 ~ 99] - RIGHT_HIP x,y,z,p,
 * [100 ~ 103] - LEFT_KNEE x,y,z,p,
 * [104 ~ 107] - RIGHT_KNEE x,y,z,p,
 * [108 ~ 111] - LEFT_ANKLE x,y,z,p,
 * [112 ~ 115] - RIGHT_ANKLE x,y,z,p,
 * [116 ~ 119] - LEFT_HEEL x,y,z,p,
 * [120 ~ 123] - RIGHT_HEEL x,y,z,p,
 * [124 ~ 127] - LEFT_FOOT_INDEX x,y,z,p,
 * [128 ~ 131] - RIGHT_FOOT_INDEX x,y,z,p.
 */
fun Pose.toFloatList(x: Float = 0.0f, y: Float = 0.0f): List<Float> {
    val landmarks = allPoseLandmarks
    // With no landmarks the result is an empty list, not 132 zeros, so callers can tell there is
    // no pose.
    if (landmarks.isEmpty()) return emptyList()

    // 33 landmarks × 4 values = 132 slots. A landmark goes to landmarkType × 4. For example, type
    // 11 fills 44..47. Types not reported stay 0.
    val data = Array(33 * 4) { 0.0f }
    landmarks.forEach { landmark ->
        val index = landmark.landmarkType * 4
        // The x and y offsets shift only x and y. z is left as detected.
        data[index] = landmark.position3D.x + x
        data[index + 1] = landmark.position3D.y + y
        data[index + 2] = landmark.position3D.z
        data[index + 3] = landmark.inFrameLikelihood
    }
    return data.asList()
}
