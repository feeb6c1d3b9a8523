// Stand-in for ML Kit's Pose: the landmarks found, none when no body was.
package com.google.mlkit.vision.pose

class Pose(val allPoseLandmarks: List<PoseLandmark>)
