// Stand-in for ML Kit's PoseDetector: not a model; it places a standing figure's 33 landmarks in
// the picture's foreground box (no foreground, no landmarks).
package com.google.mlkit.vision.pose

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.PointF3D
import com.google.mlkit.vision.common.internal.Vision
import java.io.Closeable

class PoseDetector internal constructor() : Closeable {
    fun process(image: InputImage): Task<Pose> = process(image.bitmap, image.rotationDegrees)

    fun process(bitmap: Bitmap, rotationDegrees: Int): Task<Pose> = Vision.task {
        val box = Vision.foreground(Vision.upright(bitmap, rotationDegrees))
        Pose(if (box == null) emptyList() else List(33) { type ->
            val x = box.left + FIGURE[type * 2] * box.width()
            val y = box.top + FIGURE[type * 2 + 1] * box.height()
            PoseLandmark(type, PointF3D(x, y, 0f), 0.9f)
        })
    }

    override fun close() {}

    private companion object {
        // x, y of each landmark type as fractions of the box, facing the camera (the person's left
        // on the picture's right): nose; left eye inner, eye, outer; right eye inner, eye, outer;
        // left, right ear; mouth left, right; shoulders, elbows, wrists, pinkies, index fingers,
        // thumbs, hips, knees, ankles, heels, foot index (each left, right).
        val FIGURE = floatArrayOf(
            0.50f, 0.06f,
            0.52f, 0.045f, 0.54f, 0.045f, 0.56f, 0.045f,
            0.48f, 0.045f, 0.46f, 0.045f, 0.44f, 0.045f,
            0.59f, 0.055f, 0.41f, 0.055f,
            0.53f, 0.085f, 0.47f, 0.085f,
            0.72f, 0.19f, 0.28f, 0.19f,
            0.80f, 0.33f, 0.20f, 0.33f,
            0.85f, 0.46f, 0.15f, 0.46f,
            0.87f, 0.50f, 0.13f, 0.50f,
            0.86f, 0.51f, 0.14f, 0.51f,
            0.83f, 0.49f, 0.17f, 0.49f,
            0.62f, 0.52f, 0.38f, 0.52f,
            0.62f, 0.73f, 0.38f, 0.73f,
            0.62f, 0.93f, 0.38f, 0.93f,
            0.61f, 0.96f, 0.39f, 0.96f,
            0.66f, 0.99f, 0.34f, 0.99f
        )
    }
}
