// Stand-in for ML Kit's internal machinery: runs detections off the main thread as Tasks, and
// finds a picture's foreground, which the pose, face and nanodet stand-ins build their results on.
package com.google.mlkit.vision.common.internal

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max

object Vision {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "mlkit-stand-in").apply { isDaemon = true } }

    /** Computes on a worker thread; the Task's listeners run on the main thread by default. */
    fun <T> task(work: () -> T): Task<T> {
        val source = TaskCompletionSource<T>()
        worker.execute {
            try {
                source.setResult(work())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    /** The picture turned clockwise by [rotationDegrees], as ML Kit reads a rotated input. */
    fun upright(bitmap: Bitmap, rotationDegrees: Int): Bitmap =
        if (rotationDegrees % 360 == 0) bitmap
        else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, false)

    /**
     * The box of the pixels unlike the border colour (per-channel median of the border pixels):
     * a pixel differs when a channel is more than 48 away; a row or column counts when at least
     * 1% of it differs. Null when nothing does.
     */
    fun foreground(bitmap: Bitmap): Rect? {
        val w = bitmap.width
        val h = bitmap.height
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        val border = (0 until w).flatMap { listOf(px[it], px[(h - 1) * w + it]) } +
            (0 until h).flatMap { listOf(px[it * w], px[it * w + w - 1]) }
        val bg = listOf<(Int) -> Int>(Color::red, Color::green, Color::blue).map { ch -> border.map(ch).sorted()[border.size / 2] }
        val rows = IntArray(h)
        val cols = IntArray(w)
        for (y in 0 until h) for (x in 0 until w) {
            val c = px[y * w + x]
            if (abs(Color.red(c) - bg[0]) > 48 || abs(Color.green(c) - bg[1]) > 48 || abs(Color.blue(c) - bg[2]) > 48) {
                rows[y]++
                cols[x]++
            }
        }
        val top = rows.indexOfFirst { it >= max(1, w / 100) }
        val left = cols.indexOfFirst { it >= max(1, h / 100) }
        if (top < 0 || left < 0) return null
        return Rect(left, top, cols.indexOfLast { it >= max(1, h / 100) } + 1, rows.indexOfLast { it >= max(1, w / 100) } + 1)
    }
}
