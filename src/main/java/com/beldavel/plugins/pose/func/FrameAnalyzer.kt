package com.beldavel.plugins.pose.func

import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.image.CameraFrame

import java.util.concurrent.CountDownLatch

/**
 * One analysis of camera frames. analyze retains the frame while it works, releases it when done
 * and counts the latch down exactly once on every path.
 */
interface FrameAnalyzer : AutoCloseable {
    fun analyze(frame: CameraFrame, latch: CountDownLatch, messenger: DartMessenger)

    override fun close()
}
