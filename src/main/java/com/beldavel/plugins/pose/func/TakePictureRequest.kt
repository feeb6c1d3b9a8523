/*
 * Saves one camera frame as a JPEG for a pending channel call and replies once with the file path
 * or an error. takePicture sets the shared finish flag, retains the frame and launches doCapture
 * on mScope. doCapture runs on the IO dispatcher, optionally crops and shrinks the bitmap, writes
 * the file and replies through the messenger. cancel checks the same flag, so once either call has
 * set it, later calls to takePicture or cancel return without replying.
 */
package com.beldavel.plugins.pose.func

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.image.CameraFrame
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TakePictureRequest(
    val result: MethodChannel.Result,
    val file: File,
    val crop: Rect?,
    val maxSize: Int?,
    val ts: Long?,
    val messenger: DartMessenger,
    val mScope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
){
    @Volatile
    var finish: Boolean = false

    fun takePicture(frame: CameraFrame) {
        if (finish) {
            return
        }
        // Set before launching so that a repeated takePicture or a later cancel returns early.
        this.finish = true
        // Balanced by the release in doCapture's finally block, so the frame's bitmap is not
        // recycled while the coroutine still reads it.
        frame.retain()
        mScope.launch {
            doCapture(frame)
        }
    }

    private suspend fun doCapture(frame: CameraFrame) = withContext(ioDispatcher) {
        var bitmap = frame.bitmap
        try {
            if (crop != null) {
                bitmap = Bitmap.createBitmap(
                    bitmap,
                    crop.left,
                    crop.top,
                    crop.width(),
                    crop.height()
                )
            }
            if (maxSize != null) {
                // The longer side sets the ratio, so aspect is kept; for example, maxSize 640 on a
                // 1280x720 crop gives ratio 0.5 and a 640x360 output.
                if (maxSize < bitmap.width || maxSize < bitmap.height) {
                    // 缩放
                    val ratio = maxSize.toFloat() / max(bitmap.width, bitmap.height)
                    val matrix = Matrix().apply {
                        postScale(ratio, ratio)
                    }
                    bitmap = Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.width,
                        bitmap.height,
                        matrix,
                        false
                    )
                }
            }
            // 输出到文件
            file.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }
            messenger.finish(result, file.absolutePath)
        }catch (ex: Exception) {
            messenger.error(result, "takePictureFailed", ex.message, null)
        }finally {
            frame.release()
            // Only bitmaps created here by crop or scale are recycled; the frame's own bitmap is
            // freed through its reference count.
            if (bitmap != frame.bitmap) {
                bitmap.recycle()
            }
        }
    }

    fun cancel() {
        if (finish) return
        finish = true
        messenger.error(result, "captureCancel", "capture canceled", null)
    }
}
