/*
 * Keeps the newest queueSize frames, newest first. Each frame holds one reference that is taken on
 * add and dropped when the frame is evicted or disposed.
 */
package com.beldavel.plugins.pose.image

import kotlin.collections.ArrayDeque

class CameraFrameQueue(private val queueSize: Int = FRAMES_COUNT) {

    companion object {
        const val FRAMES_COUNT = 5
    }

    /**
     * The extra slot covers the brief overflow before the oldest frame is evicted.
     */
    private val mQueue = ArrayDeque<CameraFrame>(queueSize + 1)

    fun add(frame: CameraFrame) {
        frame.retain()
        mQueue.addFirst(frame)
        if (mQueue.size > queueSize) {
            mQueue.removeLast()
                .apply { release() }
        }
    }

    fun first(): CameraFrame {
        return mQueue.first()
    }

    /**
     * 从最新帧开始, 寻找时间戳不小于ts的最早一帧
     */
    fun resolve(ts: Long?): CameraFrame {
        // This throws NoSuchElementException when the queue is empty.
        var frame = mQueue.first()
        if (ts == null) {
            return frame
        }
        for(i in 1 until mQueue.size) {
            val curr = mQueue[i]
            // For example, timestamps 300, 200, 100 (newest first) with ts 150 move to 200 and
            // stop at 100, so 200 is returned.
            if (curr.ts < ts) break
            frame = curr
        }
        return frame
    }

    fun dispose() {
        while (!mQueue.isEmpty()) {
            mQueue.removeLast().apply { release() }
        }
    }
}
