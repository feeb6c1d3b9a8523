/*
 * Runs ML Kit's accurate pose detector in stream mode on each camera frame and sends the pose, the
 * frame's meta and the detection time in milliseconds to the messenger. Every analyze call counts
 * the latch down once, either at once when closed or from the task's complete listener. The frame
 * is retained before detection and released in that same listener. close raises a volatile flag so
 * later frames skip detection, then closes the detector.
 */
package com.beldavel.plugins.pose.func

import android.os.SystemClock
import android.util.Log

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseDetector
import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions
import com.beldavel.plugins.pose.CameraUtils
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.image.CameraFrame

import java.util.concurrent.CountDownLatch

class PoseFrameAnalyzer : FrameAnalyzer {

    @Volatile
    private var closed = false

    private val mPoseDetector: PoseDetector = createPoseDetector()

    override fun analyze(frame: CameraFrame, latch: CountDownLatch, messenger: DartMessenger) {
        // The detector may already be closed, but the latch is still counted so whoever waits on
        // it is not left blocked.
        if (closed) {
            latch.countDown()
            return
        }
        // The retain keeps the frame's bitmap usable while detection runs asynchronously, and the
        // release at completion balances it.
        frame.retain()
        val start = SystemClock.elapsedRealtime()
        val image = InputImage.fromBitmap(frame.bitmap, 0)
        mPoseDetector.process(image).addOnSuccessListener { pose: Pose ->
            val elapsed = SystemClock.elapsedRealtime() - start
            messenger.sendPoseEvent(pose, frame.meta, elapsed)
        }.addOnFailureListener { e: Exception ->
            Log.e(
                "FrameAnalyzer",
                e.message, e
            )
        }.addOnCompleteListener {
            // Release comes before the count-down, so the frame is freed by the time the waiter
            // resumes.
            frame.release()
            latch.countDown()
        }
    }

    override fun close() {
        closed = true
        CameraUtils.closeQuietly(mPoseDetector)
    }

    companion object {

        fun createPoseDetector(): PoseDetector {
            val options = AccuratePoseDetectorOptions.Builder()
                .setDetectorMode(AccuratePoseDetectorOptions.STREAM_MODE)
                .build()
            return PoseDetection.getClient(options)
        }

    }
}
