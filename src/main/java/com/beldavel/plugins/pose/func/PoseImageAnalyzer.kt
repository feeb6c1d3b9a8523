/*
 * Finds poses inside the crop boxes of one bitmap using ML Kit's default pose detector in
 * single-image mode, returning one output per box tagged with the box's tid. doDetectPoses moves
 * the work onto the dispatcher and calls process. process returns an empty list for a null or
 * recycled bitmap, no boxes, a closed analyzer or an absent detector. Otherwise it creates the
 * detector lazily under a lock and runs the boxes one after another. Each box suspends until its
 * detection task completes. close releases the detector and clears it.
 */
package com.beldavel.plugins.pose.func

import android.app.Activity
import android.graphics.Bitmap
import android.util.Log

import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseDetector
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import com.beldavel.plugins.pose.toFloatList
import com.beldavel.plugins.pose.model.DetBoxInput
import com.beldavel.plugins.pose.model.PoseBoxOutput
import com.beldavel.plugins.pose.utils.ClassUtils

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PoseImageAnalyzer(
    val activity: Activity,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : AutoCloseable {

    @Volatile
    private var closed = false

    @Volatile
    private var loaded = false

    @Volatile
    private var mDetector: PoseDetector? = null

    /**
     * Outputs follow the order of boxes, and a detection failure on any box is thrown from this
     * call instead of a partial list.
     */
    suspend fun doDetectPoses(bitmap: Bitmap?, boxes: List<DetBoxInput>): List<PoseBoxOutput> {
        return withContext(defaultDispatcher) {
            process(bitmap, boxes)
        }
    }

    /**
     * Double-checked: the volatile flag skips the lock once loaded, and the second check stops two
     * threads from both creating a client.
     */
    private fun load() {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            // The options class is probed first so a missing pose dependency leaves mDetector null
            // instead of throwing here.
            if (ClassUtils.isPresent("com.google.mlkit.vision.pose.defaults.PoseDetectorOptions")) {
                val options = PoseDetectorOptions.Builder()
                    .setDetectorMode(PoseDetectorOptions.SINGLE_IMAGE_MODE)
                    .build()
                mDetector = PoseDetection.getClient(options)
                Log.i(TAG, "Image PoseDetector loaded")
            }
            // Set even when the class is absent, so the probe is not repeated and process then
            // logs the warning and returns empty.
            loaded = true
        }
    }

    private suspend fun process(bitmap: Bitmap?, boxes: List<DetBoxInput>): List<PoseBoxOutput> {
        if (bitmap == null || bitmap.isRecycled || boxes.isEmpty()) {
            return emptyList()
        }
        if (closed) {
            return emptyList()
        }
        if (!loaded) {
            load()
        }
        // A local copy is taken because close can null the field from another thread.
        val detector = mDetector
        if (detector == null) {
            Log.w(TAG, "mDetector not exist, please check dependencies first")
            return emptyList()
        }
        // map runs the boxes in sequence, and each call suspends until that box's task finishes.
        return boxes.map { input ->
            doDetectBox(detector, bitmap, input)
        }
    }

    private suspend fun doDetectBox(
        detector: PoseDetector,
        bitmap: Bitmap,
        box: DetBoxInput,
    ): PoseBoxOutput {
        return withContext(defaultDispatcher) {
            val left = box.crop.left
            val top = box.crop.top
            // For a crop with left 10, top 20, right 110 and bottom 220, w is 100 and h is 200;
            // createBitmap throws if that area falls outside the bitmap.
            val w = box.crop.width()
            val h = box.crop.height()
            val croppedBitmap =
                Bitmap.createBitmap(bitmap, left, top, w, h)
            // The cropped bitmap is recycled in the complete listener, after resume on either the
            // success or failure path, unless createBitmap handed back the source itself.
            suspendCoroutine {
                detector.process(
                    croppedBitmap,
                    0,
                ).addOnSuccessListener { pose ->
                    // Landmarks are shifted back into the coordinates of the full bitmap
                    it.resume(
                        PoseBoxOutput(
                            box.tid,
                            pose.toFloatList(left.toFloat(), top.toFloat()),
                        ),
                    )
                }.addOnFailureListener { ex ->
                    it.resumeWithException(ex)
                }.addOnCompleteListener { _ ->
                    if (croppedBitmap !== bitmap) croppedBitmap.recycle()
                }
            }
        }
    }

    /**
     * loaded is reset so a later load would build a new client, while closed stays set.
     */
    override fun close() {
        closed = true
        mDetector?.close()
        mDetector = null
        loaded = false
    }

    companion object {
        const val TAG = "PoseImageAnalyzer"
    }
}
