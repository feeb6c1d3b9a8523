/*
 * Throttles camera frames so the handler gets a new frame only after the last one posted has been
 * released. Frames that are not newer than the last posted timestamp are dropped. A newer frame
 * that arrives while the posted wrapper is still unreleased waits in a single pending slot and
 * replaces any earlier waiting frame. When the wrapper is released, its listener runs
 * analyzeCachedImage on a background executor, which sends the pending frame back through process.
 */
package com.beldavel.plugins.pose.image

import com.beldavel.plugins.pose.executor.CameraExecutors

import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * 发送限制器
 *
 * @constructor
 *
 * @param mHandler 发送到的目标执行器
 */
class ThrottleCameraFrameListener(private val mHandler: CameraFrameHandler) : AutoCloseable {
    /** 已经发送了的最新的图像 */
    private val mPostedFrame = AtomicReference<CacheCameraFrame>()

    /** 已经发送了的最新的图像的时间戳 */
    private val mPostedFrameTs = AtomicLong()

    /** 有待发送的缓存图像 */
    private var mCachedFrame: CameraFrame? = null

    private val mIsClosed = AtomicBoolean(false)

    private val mHandleExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    val mBackgroundExecutor: Executor = CameraExecutors.highPriorityExecutor()

    val isClosed: Boolean
        get() = mIsClosed.get()

    /**
     * 处理抵达的摄像头图像
     *
     * 直接转发处理
     *
     * @param frame 抵达的摄像头图像
     */
    fun onFrame(frame: CameraFrame) {
        // process takes over this reference: each branch either releases the frame, keeps it as
        // pending, or wraps it for the handler.
        frame.retain()
        process(frame)
    }

    /**
     * 发送分析
     *
     * 如果当前处理中的图像未被处理完，则作为缓存图像，等待下一次事件的到来
     *
     * @param frame 缓存的图像
     */
    @Synchronized
    private fun process(frame: CameraFrame) {
        if (isClosed) {
            frame.release()
            return
        }

        // 获取当期已待处理的图像
        val postedFrame = mPostedFrame.get()
        // 抵达的图像的时间戳不大于当前待处理或已处理的图像的时间戳，则不做处理
        if (postedFrame != null && frame.ts <= mPostedFrameTs.get()) {
            frame.release()
            return
        }

        // Example: frame 100 is still in the handler. Frame 120 arrives and becomes pending. Frame
        // 130 then releases 120 and takes its place.
        if (postedFrame == null || postedFrame.isReleased()) {
            // 当前待处理或已处理的图像数据不存在或者已被处理完，则将该图像替换为当前的待处理图像，并执行
            val cache = CacheCameraFrame(frame, this)
            mPostedFrame.set(cache)
            mPostedFrameTs.set(cache.ts)

            // The single-thread executor runs handler calls one at a time, in the order they were
            // posted.
            mHandleExecutor.execute {
                try {
                    // 发送到目标处理执行器
                    mHandler.onFrame(cache)
                } finally {
                    // Releasing in finally fires the release listener even if the handler throws,
                    // so the pending frame is still drained.
                    cache.release()
                }
            }
        } else {
            // 如果有待处理的图像，那么则替换该图像
            mCachedFrame?.release()
            mCachedFrame = frame
        }
    }

    @Synchronized
    fun analyzeCachedImage() {
        mCachedFrame?.run {
            // The slot is cleared first; otherwise the else branch of process would release this
            // same frame as its own predecessor.
            mCachedFrame = null

            process(this)
        }
    }

    @Synchronized
    override fun close() {
        // After this, process releases every incoming frame and release listeners stop scheduling
        // drains.
        mIsClosed.set(true)
        mCachedFrame?.release()
        mCachedFrame = null
        mHandleExecutor.shutdown()
    }

    /**
     * 缓存图像
     *
     * 此处缓存的图像，是处理时间较长的低频图像，用以过滤掉处理中的高频图像，使得低频图像可以完整处理完
     *
     * | --- 响应上下文 --- |
     * | 高频图像 | 高频图像 | 低频图像（被处理）|
     * | 高频图像 | 高频图像 |
     *                      | -- 处理中 -- |
     *      | 被缓存 |
     */
    class CacheCameraFrame(
        frame: CameraFrame,
        throttler: ThrottleCameraFrameListener
    ) : ForwardingCameraFrame(frame) {
        /** 是否完成，即是否完成处理 */
        var mReleased = false

        /**
         * A weak reference keeps a wrapper held by the handler from keeping the throttler
         * reachable.
         */
        private val mReference = WeakReference(throttler)

        init {
            addOnReleaseListener {
                mReleased = true
                // 分析前一次缓存的或被替换的图像
                mReference.get()?.run {
                    if (!isClosed) {
                        mBackgroundExecutor.execute {
                            analyzeCachedImage()
                        }
                    }
                }
            }
        }

        fun isReleased() = mReleased
    }
}
