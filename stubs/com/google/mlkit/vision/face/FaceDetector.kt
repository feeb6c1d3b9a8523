// Stand-in for ML Kit's FaceDetector: not a model; the face is the top seventh of the picture's
// foreground box, a square centred across it, looking straight ahead (no foreground, no face).
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.Vision
import java.io.Closeable

class FaceDetector internal constructor() : Closeable {
    fun process(image: InputImage): Task<List<Face>> = Vision.task {
        val box = Vision.foreground(Vision.upright(image.bitmap, image.rotationDegrees))
        if (box == null) emptyList() else {
            val size = minOf(box.height() / 7, box.width()).coerceAtLeast(1)
            val left = box.centerX() - size / 2
            listOf(Face(Rect(left, box.top, left + size, box.top + size), 0f, 0f, 0f))
        }
    }

    override fun close() {}
}
