/*
 * Runs on-device Latin text recognition over rectangular regions of a bitmap and returns the
 * recognized lines of each region, with corner points in full-image coordinates. doOcrEn moves the
 * work onto the dispatcher, process rejects unusable input and creates the recognizer on first
 * use, and doOcrBox crops each region and waits for the recognizer's asynchronous Task through a
 * suspended coroutine. Regions are handled one after another, in input order. Once close has run,
 * every later call returns an empty list.
 */
package com.beldavel.plugins.pose.func

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Point
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.beldavel.plugins.pose.model.DetBoxInput
import com.beldavel.plugins.pose.model.OcrBoxOutput
import com.beldavel.plugins.pose.model.OcrDetBox
import com.beldavel.plugins.pose.utils.ClassUtils
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OcrEnAnalyzer(
    val activity: Activity,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : AutoCloseable {

    @Volatile
    private var closed = false

    @Volatile
    private var mRecognizer: TextRecognizer? = null

    @Volatile
    private var loaded = false

    /**
     * Double-checked locking: the volatile flag skips the lock once loading is done. The flag is
     * also set when the recognizer class is absent, so the lookup is not repeated and mRecognizer
     * stays null.
     */
    private fun load() {
        if (loaded) {
            return
        }
        synchronized(this) {
            if (loaded) return
            // The text recognizer is an optional dependency
            if (ClassUtils.isPresent("com.google.mlkit.vision.text.TextRecognition")) {
                mRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                Log.i(TAG, "Image TextRecognizer loaded")
            }
            loaded = true
        }
    }

    suspend fun doOcrEn(bitmap: Bitmap, boxes: List<DetBoxInput>): List<OcrBoxOutput> {
        return withContext(defaultDispatcher) {
            process(bitmap, boxes)
        }
    }

    /**
     * Returns an empty list when the bitmap is null or recycled, when there are no boxes, when the
     * analyzer is closed, or when no recognizer could be created.
     */
    private suspend fun process(bitmap: Bitmap?, boxes: List<DetBoxInput>): List<OcrBoxOutput> {
        if (bitmap == null || bitmap.isRecycled || boxes.isEmpty()) {
            return emptyList()
        }

        if (closed) {
            return emptyList()
        }

        if (!loaded) {
            load()
        }

        val recognizer = mRecognizer
        if (recognizer == null) {
            Log.w(TAG, "mRecognizer not exist, please check dependencies first")
            return emptyList()
        }

        // Each doOcrBox suspends until its Task finishes, so the results keep the order of the
        // boxes. An exception from any box propagates and the results of the other boxes are lost.
        return boxes.map { doOcrBox(recognizer, bitmap, it) }
    }

    private suspend fun doOcrBox(
        recognizer: TextRecognizer, bitmap: Bitmap, box: DetBoxInput
    ): OcrBoxOutput {

        return withContext(defaultDispatcher) {
            val crop = box.crop
            val (left, top) = Pair(crop.left, crop.top)
            // The crop must lie inside the bitmap, or createBitmap throws. For example, a crop
            // from (10,20) to (110,70) gives a 100x50 bitmap whose origin is shifted back by
            // (10,20) later.
            val cropped = Bitmap.createBitmap(bitmap, left, top, crop.width(), crop.height())
            suspendCoroutine { continuation ->
                Log.i(TAG, "start ocr $crop")
                // A rotation of 0 makes the recognizer read the crop as it is.
                recognizer.process(cropped, 0).addOnSuccessListener(object : OnSuccessListener<Text> {
                        override fun onSuccess(text: Text) {
                            Log.i(TAG, "finish ocr $crop")
                            val outputs = ArrayList<OcrDetBox>()
                            val lines = ArrayList<Text.Line>()
                            // Lines from all blocks are flattened into one list, in block order.
                            text.textBlocks.forEach { block -> lines.addAll(block.lines) }
                            lines.forEach { line ->
                                // Corner points are relative to the crop; shift them back to the full image
                                val points = line.cornerPoints?.takeIf { it.isNotEmpty() }
                                    ?.map { point -> Point(point.x + left, point.y + top) }
                                    ?: emptyList()
                                // A line with no corner points still produces an entry, with an
                                // empty point list.
                                outputs.add(OcrDetBox(points, line.text, line.confidence))
                            }
                            // The box's tid is carried through so the caller can match each output
                            // to its input.
                            continuation.resume(OcrBoxOutput(box.tid, outputs))
                        }
                    }).addOnFailureListener(OnFailureListener { e -> continuation.resumeWithException(e) })
                    .addOnCompleteListener(object : OnCompleteListener<Text> {
                        override fun onComplete(task: Task<Text>) {
                            // Runs after either success or failure, so the crop is recycled in
                            // both cases, unless createBitmap handed back the source itself.
                            if (cropped !== bitmap) cropped.recycle()
                        }
                    })
            }
        }
    }

    /**
     * closed is set first, so new process calls return early before reaching the recognizer.
     */
    override fun close() {
        closed = true
        mRecognizer?.close()
        mRecognizer = null
        loaded = false
    }

    companion object {
        const val TAG = "OcrEnAnalyzer"
    }
}
