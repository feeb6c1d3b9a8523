package com.beldavel.plugins.pose.func

import android.app.Activity
import com.beldavel.plugins.pose.AnalyzerConfig
import com.beldavel.plugins.pose.CameraUtils
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.image.CameraFrame
import com.beldavel.plugins.pose.image.CameraFrameQueue

import java.util.concurrent.CountDownLatch

/**
 * Keeps the latest frames, hands the next one to a waiting capture and feeds each frame to the
 * analysers the config turns on, one frame at a time.
 */
class FrameAnalyzerHub(private val activity: Activity, queueSize: Int) : AutoCloseable {

    @Volatile
    var mConfig = AnalyzerConfig(pose = false, face = false, person = false)

    /** Guarded by this, as are the fields below it. */
    private val mQueue = CameraFrameQueue(queueSize)

    private var mCapture: TakePictureRequest? = null

    /** Nested doSuspend calls each need their doResume. */
    private var mSuspended = 0

    private var mClosed = false

    // Created when the config first turns them on, kept until close.
    private var mPose: PoseFrameAnalyzer? = null
    private var mFace: FaceFrameAnalyzer? = null
    private var mPerson: PersonFrameAnalyzer? = null

    /**
     * Runs on the analysis thread and returns once every analyser is done with the frame. While
     * suspended the frame skips the queue but is still captured and analysed.
     */
    fun analyze(frame: CameraFrame, messenger: DartMessenger) {
        val capture: TakePictureRequest?
        val analyzers: List<FrameAnalyzer>
        synchronized(this) {
            if (mClosed) return
            if (mSuspended == 0) {
                mQueue.add(frame)
            }
            capture = mCapture
            mCapture = null
            val config = mConfig
            analyzers = listOfNotNull(
                if (config.pose) mPose ?: PoseFrameAnalyzer().also { mPose = it } else null,
                if (config.face) mFace ?: FaceFrameAnalyzer().also { mFace = it } else null,
                if (config.person) mPerson ?: PersonFrameAnalyzer(activity).also { mPerson = it } else null
            )
        }
        capture?.takePicture(frame)
        // Each analyser counts down itself once it has released the frame.
        val latch = CountDownLatch(analyzers.size)
        analyzers.forEach { it.analyze(frame, latch, messenger) }
        latch.await()
    }

    /**
     * The next analysed frame is captured; a capture still waiting is cancelled.
     */
    fun setCapture(take: TakePictureRequest) {
        val previous = synchronized(this) {
            if (mClosed) null.also { take.cancel() } else mCapture.also { mCapture = take }
        }
        previous?.cancel()
    }

    /**
     * The earliest kept frame not older than ts, or the latest for a null ts. Throws
     * NoSuchElementException while no frame is kept, as CameraFrameQueue.resolve does.
     */
    @Synchronized
    fun resolveFrame(ts: Long?): CameraFrame = mQueue.resolve(ts)

    /**
     * The kept frame with exactly this ts, or null.
     */
    @Synchronized
    fun getFrame(ts: Long): CameraFrame? = try {
        mQueue.resolve(ts).takeIf { it.ts == ts }
    } catch (e: NoSuchElementException) {
        null
    }

    /**
     * Freezes the queue so a measurement reads a stable set of frames.
     */
    @Synchronized
    fun doSuspend() {
        mSuspended++
    }

    @Synchronized
    fun doResume() {
        mSuspended--
    }

    override fun close() {
        val capture = synchronized(this) {
            mClosed = true
            mQueue.dispose()
            mCapture.also { mCapture = null }
        }
        capture?.cancel()
        CameraUtils.closeQuietly(mPose)
        CameraUtils.closeQuietly(mFace)
        CameraUtils.closeQuietly(mPerson)
    }
}
