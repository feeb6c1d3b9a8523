/*
 * Builds a CameraFrame from each ImageProxy and feeds it to two throttled listeners. One sends it
 * to the analyzer hub with the messenger, and the other paints it into the current recorder, if
 * one is set. Closing quietly releases the recorder, both listeners and the frame factory.
 */
package com.beldavel.plugins.pose

import android.app.Activity
import com.beldavel.plugins.pose.func.FrameAnalyzerHub
import com.beldavel.plugins.pose.func.FrameRecorder
import com.beldavel.plugins.pose.image.CameraFrame
import com.beldavel.plugins.pose.image.CameraFrameFactory
import com.beldavel.plugins.pose.image.ThrottleCameraFrameListener

/**
 * 图像分析器总控，对每一帧图像执行不同的分析操作
 */
class PoseCameraAnalyzer(
    val activity: Activity,
    val mAnalyzerHub: FrameAnalyzerHub,
    val messenger: DartMessenger
) : ImageAnalyzer, AutoCloseable {

    private val mFrameFactory: CameraFrameFactory = CameraFrameFactory()

    private val mAnalysis: ThrottleCameraFrameListener = ThrottleCameraFrameListener {
        mAnalyzerHub.analyze(it, messenger)
    }

    private val mRecord: ThrottleCameraFrameListener = ThrottleCameraFrameListener {
        mRecorder?.paint(it)
    }

    var mRecorder: FrameRecorder? = null

    @Synchronized
    override fun analyze(proxy: ImageProxy) {
        // use closes the proxy even if a listener throws. With ImageAnalysisListener, that close
        // lets the next cached frame be posted.
        proxy.use {
            val frame: CameraFrame = mFrameFactory.getCameraFrame(proxy)

            mAnalysis.onFrame(frame)
            mRecord.onFrame(frame)

            // The frame is released before the proxy closes.
            frame.release()
        }
    }

    override fun close() {
        CameraUtils.closeQuietly(mRecorder)
        CameraUtils.closeQuietly(mAnalysis)
        CameraUtils.closeQuietly(mRecord)
        CameraUtils.closeQuietly(mFrameFactory)
    }

    /**
     * 设置视频录制器
     * @param recorder 视频录制器
     */
    fun setRecorder(recorder: FrameRecorder) {
        // The previous recorder is closed before it is replaced.
        CameraUtils.closeQuietly(mRecorder)
        mRecorder = recorder
    }

    /**
     * 清空视频录制器
     */
    fun clearRecorder() {
        CameraUtils.closeQuietly(mRecorder)
        mRecorder = null
    }
}
