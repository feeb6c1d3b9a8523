/*
 * Runs ML Kit face detection on one camera frame per call and sends the faces, the frame's
 * metadata and the detection time through the messenger. The frame is retained for the
 * asynchronous task. The caller's latch drops exactly once per call: at once when closed,
 * otherwise in the complete listener, which fires after success or failure. close sets the flag
 * and shuts the detector.
 */
package com.beldavel.plugins.pose.func

import android.os.SystemClock
import android.util.Log

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.beldavel.plugins.pose.CameraUtils
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.image.CameraFrame

import java.util.concurrent.CountDownLatch

class FaceFrameAnalyzer : FrameAnalyzer {

    @Volatile
    private var closed = false

    private val mFaceDetector: FaceDetector = createFaceDetector()

    override fun analyze(frame: CameraFrame, latch: CountDownLatch, messenger: DartMessenger) {
        // The latch must still drop here, or the hub's latch.await() would block.
        if (closed) {
            latch.countDown()
            return
        }
        // Held until the detection completes; the complete listener releases it.
        frame.retain()
        val start = SystemClock.elapsedRealtime()
        // Rotation 0: the bitmap is taken as already upright.
        val image = InputImage.fromBitmap(frame.bitmap, 0)
        mFaceDetector.process(image).addOnSuccessListener { faces: List<Face> ->
            val elapsed = SystemClock.elapsedRealtime() - start
            messenger.sendFaceEvent(faces, frame.meta, elapsed)
        }.addOnFailureListener { e: Exception ->
            Log.e("FrameAnalyzer", e.message, e)
        }.addOnCompleteListener {
            frame.release()
            latch.countDown()
        }
    }

    override fun close() {
        closed = true
        CameraUtils.closeQuietly(mFaceDetector)
    }

    companion object {
        fun createFaceDetector(): FaceDetector {
            val options = FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .build()
            return FaceDetection.getClient(options)
        }
    }
}
