/*
 * Measures a standing-jump distance from buffered camera frames using native image routines, and
 * reports the result to Flutter through a DartMessenger. measureJump pauses the frame hub, builds
 * a background model from a start frame and an end frame, and measures the foot in each frame
 * listed by timestamp. It then picks the landing frame, draws overlays on that frame's warped
 * crop, writes it as a JPEG under the cache "jump" directory, and returns the JSON result.
 * cropJumpArea separately warps one frame to the jump area and writes it to a caller-given file.
 * Every frame is retained before its bitmap is read and released in a finally block.
 */
package com.beldavel.plugins.pose.func

import android.app.Activity
import android.util.Log
import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.jump.CvJumpJni
import com.beldavel.libs.mykcv.jump.JumpArea
import com.beldavel.libs.mykcv.motion.MotionFrame
import com.beldavel.libs.mykcv.util.JSON
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.image.CameraFrame
import com.beldavel.plugins.pose.model.JumpMeasure
import com.beldavel.plugins.pose.model.JumpMeasureInput
import com.beldavel.plugins.pose.model.JumpMeasureOutput
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JumpAnalyzer(
    val activity: Activity,
    val mAnalyzerHub: FrameAnalyzerHub,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AutoCloseable {

    @Volatile
    private var closed: Boolean = false

    companion object {
        const val TAG = "JumpAnalyzer"
    }

    override fun close() {
        // Only sets the volatile flag so other threads see it. It releases no frames or native
        // images.
        closed = true
    }

    suspend fun cropJumpArea(
        result: MethodChannel.Result,
        frame: CameraFrame,
        area: JumpArea,
        file: File,
        messenger: DartMessenger,
    ) {
        withContext(ioDispatcher) {
            // The retain/release pair keeps the bitmap usable while it is being read. Release runs
            // in finally, so it happens even when the native calls throw.
            frame.retain()
            try {
                val cvImg = CvImg.fromBitmap(frame.bitmap)
                // Warps the BGR image so the area's quad becomes a flat, rectangular view.
                val croppingImg = MykCvJni.nativePerspectiveTransform(cvImg.toBGR(), area.quad)

                // A null third argument draws the area without a heel line. saveCropImage passes
                // the measured heel line here instead.
                CvJumpJni.drawJumpArea(croppingImg, area, null)
                val path = file.absolutePath
                MykCvJni.nativeImwrite(croppingImg, path)
                messenger.finish(result, path)
            } catch (e: Exception) {
                messenger.error(result, "cropJumpAreaFailed", e.message, null)
            } finally {
                frame.release()
            }
        }
    }

    suspend fun measureJump(
        result: MethodChannel.Result,
        input: JumpMeasureInput,
        hub: FrameAnalyzerHub,
        messenger: DartMessenger,
    ) {
        withContext(defaultDispatcher) {
            // Pauses the hub while its frames are read. The finally block resumes it on success,
            // on error, and on the early return below.
            mAnalyzerHub.doSuspend()
            try {
                Log.i(TAG, "measure jump INPUT: ${JSON.stringify(input)}")
                // Throws when the start or end frame is missing. The catch below reports that as
                // measureJumpFailed.
                val bgFrame = extractBgFrame(input, hub)

                val measure =
                    doMeasureJump(input, hub, bgFrame) ?: run {
                        // When no frame yields a measurement, the call still succeeds, with an
                        // empty string rather than an error.
                        messenger.finish(result, "")
                        return@withContext
                    }

                // A failed save gives a null path, but the distance and timestamp are still
                // returned.
                val bgFile = saveCropImage(measure, input.area)
                val output = JumpMeasureOutput(measure.info.distance, measure.ts, bgFile)
                val json = JSON.stringify(output)
                Log.i(TAG, "measure jump OUTPUT: ${JSON.stringify(json)}")
                messenger.finish(result, json)
            } catch (ex: Throwable) {
                messenger.error(result, "measureJumpFailed", ex.message, null)
            } finally {
                mAnalyzerHub.doResume()
            }
        }
    }

    /**
     * Walks the frames in input order and stops at the first frame where the foot no longer
     * advances. It then chooses between that frame and the one before it. Example: previous heelY
     * 110 and current 105 differ by 5, which is more than 3, so the previous frame is returned.
     * With 110 and 108, the frame with the smaller distance wins.
     */
    private suspend fun doMeasureJump(
        input: JumpMeasureInput,
        hub: FrameAnalyzerHub,
        bgFrame: MotionFrame
    ): JumpMeasure? {
        val area = input.area

        val measureList = ArrayList<JumpMeasure>()
        for (ts in input.tsList) {
            // Timestamps the hub no longer holds are skipped.
            val frame = hub.getFrame(ts) ?: continue
            frame.retain()
            try {
                val startTime = System.currentTimeMillis()
                val img = CvImg.fromBitmap(frame.bitmap).toBGR()
                val info = CvJumpJni.measureJumpFoot(img, bgFrame, area)
                    ?: continue
                val fgCrop = MykCvJni.nativePerspectiveTransform(img, area.quad)
                val measure = JumpMeasure(ts, fgCrop, info)

                val endTime = System.currentTimeMillis()
                Log.i(TAG, "[$ts] jump measure: ${measure.ts} - ${measure.info.distance} used ${endTime - startTime}ms")

                // Each new measurement is compared only with the last one kept, so skipped frames
                // leave no gap in the comparison.
                val lastMeasure = measureList.lastOrNull()
                if (lastMeasure != null) {
                    // The toe counts only when both toeY values are positive. A current toeY equal
                    // to or below the previous one means the toe has stopped.
                    val toeStopped = lastMeasure.info.toeY > 0f
                            && measure.info.toeY > 0f
                            && measure.info.toeY <= lastMeasure.info.toeY
                    // Foot has stopped moving forward: pick the landing frame
                    if (toeStopped || measure.info.heelY <= lastMeasure.info.heelY) {
                        if (lastMeasure.info.heelY - measure.info.heelY > 3f) {
                            return lastMeasure
                        } else {
                            return if (lastMeasure.info.distance < measure.info.distance) lastMeasure else measure
                        }
                    }
                }
                measureList.add(measure)
            } finally {
                frame.release()
            }
        }

        // This null becomes the empty-string result in measureJump.
        if (measureList.isEmpty()) {
            return null
        }

        // Applies the heel rule from the first pass, without the toe test, to each adjacent pair
        // of kept measurements.
        for (i in 1 until measureList.size) {
            val measure = measureList[i]
            val lastMeasure = measureList[i - 1]
            if (measure.info.heelY <= lastMeasure.info.heelY) {
                if (lastMeasure.info.heelY - measure.info.heelY > 3f) {
                    return lastMeasure
                } else {
                    return if (lastMeasure.info.distance < measure.info.distance) lastMeasure else measure
                }
            }
        }
        // If no pair stops the foot, it moved forward in every frame and the latest measurement is
        // the furthest.
        return measureList.last()
    }

    /**
     * Builds the background from the frame where the jump starts and the frame where it ends,
     * limited to area.rtl.
     */
    private suspend fun extractBgFrame(
        input: JumpMeasureInput,
        hub: FrameAnalyzerHub
    ): MotionFrame {
        val area = input.area
        val frame1 = hub.getFrame(input.hipStartTs)
            ?: hub.getFrame(input.ankleStartTs) ?: error("ankle start frame not exist")
        val frame2 = hub.getFrame(input.hipEndTs) ?: error("hip end frame not exist")
        frame1.retain()
        frame2.retain()
        try {
            val img1 = CvImg.fromBitmap(frame1.bitmap)
            val img2 = CvImg.fromBitmap(frame2.bitmap)

            val bgr = CvJumpJni.extractBg(img1.toBGR(), img2.toBGR(), area.rtl)
            return MotionFrame.create(bgr)
        } finally {
            frame1.release()
            frame2.release()
        }
    }

    private suspend fun saveCropImage(
        measure: JumpMeasure,
        area: JumpArea,
        prefix: String = "JUMP"
    ): String? {
        return withContext(Dispatchers.IO) {
            try {
                // The directory is created on first use. Later calls reuse it.
                val dir = activity.cacheDir.resolve("jump")
                if (!dir.exists()) {
                    dir.mkdirs()
                }

                val cropImg = measure.crop
                // Draws the area with the heel line, then the foot arc, onto the crop taken in
                // doMeasureJump before that crop is written.
                CvJumpJni.drawJumpArea(cropImg, area, measure.info.heelLine())
                CvJumpJni.drawJumpFootArc(cropImg, measure.info.crop)

                // The name depends only on prefix and timestamp, so measuring the same frame again
                // overwrites the earlier file.
                val file = File(dir, "$prefix-${measure.ts}.jpg")
                val path = file.absolutePath
                MykCvJni.nativeImwrite(cropImg, path)
                path
            } catch (e: Exception) {
                // Any failure while drawing or writing yields null instead of propagating.
                null
            }
        }
    }

    private suspend fun saveBgImg(bgFrame: MotionFrame): String? {
        return withContext(Dispatchers.IO) {
            try {
                val dir = activity.cacheDir.resolve("jump")
                if (!dir.exists()) {
                    dir.mkdirs()
                }

                // createTempFile picks a new unique name on each call, unlike the timestamp-based
                // names used by the other save methods.
                val path = File.createTempFile("BG-", ".jpg", dir).absolutePath
                MykCvJni.nativeImwrite(bgFrame.bgr, path)
                path
            } catch (e: Exception) {
                null
            }
        }
    }

    private suspend fun saveCropImg(fgCrop: CvImg, ts: Long): String? {
        return withContext(Dispatchers.IO) {
            try {
                val dir = activity.cacheDir.resolve("jump")
                if (!dir.exists()) {
                    dir.mkdirs()
                }

                // Files are named crop-<ts>.jpg, so a repeated timestamp replaces the earlier
                // file.
                val file = File(dir, "crop-${ts}.jpg")
                val path = file.absolutePath
                MykCvJni.nativeImwrite(fgCrop, path)
                path
            } catch (e: Exception) {
                null
            }
        }
    }

    private suspend fun saveFgImg(fgImg: CvImg, ts: Long, prefix: String = "FG"): String? {
        return withContext(Dispatchers.IO) {
            try {
                val dir = activity.cacheDir.resolve("jump")
                if (!dir.exists()) {
                    dir.mkdirs()
                }

                // The default prefix gives names like FG-<ts>.jpg in the same cache directory as
                // the other images.
                val file = File(dir, "$prefix-${ts}.jpg")
                val path = file.absolutePath
                MykCvJni.nativeImwrite(fgImg, path)
                path
            } catch (e: Exception) {
                null
            }
        }
    }
}
