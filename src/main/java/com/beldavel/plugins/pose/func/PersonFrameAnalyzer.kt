/*
 * Detects people in camera frames with a NanoDetector on one background thread and reports them to
 * Dart through the messenger. analyze retains the frame and queues detection. The worker keeps
 * only boxes labelled "person", sends them with the frame's metadata and elapsed time, then
 * releases the frame and counts down the latch in a finally block, so a waiting caller is freed
 * even if detection throws. close stops new work, but shutdown lets tasks already queued finish.
 */
package com.beldavel.plugins.pose.func

import android.app.Activity
import android.content.res.AssetManager
import android.os.SystemClock
import com.beldavel.libs.nanodet.DetBox
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.image.CameraFrame
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PersonFrameAnalyzer(activity: Activity) : FrameAnalyzer {

    private val mNanoDetector: NanoDetector = createNanoDetector(activity.assets)

    @Volatile
    private var closed = false
    private val mPersonExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    // Synchronized with close, so the executor is never shut down between the check and execute.
    @Synchronized
    override fun analyze(frame: CameraFrame, latch: CountDownLatch, messenger: DartMessenger) {
        // The latch is counted down on this path too, so a caller waiting on it does not block.
        if (closed) {
            latch.countDown()
            return
        }

        // It's important to hold this until after the analysis is completed
        frame.retain()

        // The start time is taken before queuing, so the reported time includes any wait on the
        // executor.
        val start = SystemClock.elapsedRealtime()
        mPersonExecutor.execute {
            try {
                val image = frame.bitmap

                val boxes = mNanoDetector.detect(image)
                val persons = ArrayList<DetBox>()
                for (box in boxes) {
                    // Only an exact "person" label is kept.
                    if ("person" == box.label) {
                        persons.add(box)
                    }
                }
                val inference = SystemClock.elapsedRealtime() - start
                messenger.sendPersonEvent(persons, frame.meta, inference)
            } finally {
                frame.release()
                latch.countDown()
            }
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        mPersonExecutor.shutdown()
    }

    companion object {
        fun createNanoDetector(assets: AssetManager): NanoDetector {
            return NanoDetector(assets, false)
        }
    }
}
