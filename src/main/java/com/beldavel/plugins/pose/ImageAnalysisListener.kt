/*
 * Receives frames from an ImageReader, tags each with the current display rotation, and passes at
 * most one at a time to the analyzer on the analysis executor. While a posted frame is still open,
 * newer frames go into a single cache slot, and each one replaces and closes the frame cached
 * before it. When the posted frame closes, its close listener calls analyzeCachedImage on the
 * background executor, which sends the cached frame back through analyze. close() sets the closed
 * flag and frees the cache, and open() only clears the flag.
 */
package com.beldavel.plugins.pose

import android.media.Image
import android.media.ImageReader
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * 图像可用时的监听：
 *
 * - 保证一次只有一帧进行分析，并对新数据进行缓存等待下次分析；
 * - 使用弱引用持有管理类，避免内存泄漏。
 */
class ImageAnalysisListener(
    val orientationManager: DeviceOrientationManager,
    val mAnalyzer: ImageAnalyzer,
    val mAnalysisExecutor: Executor,
    val mBackgroundExecutor: Executor
) : ImageReader.OnImageAvailableListener, AutoCloseable {

    private var mCachedImage: ImageProxy? = null

    private val mIsClosed: AtomicBoolean = AtomicBoolean(false)

    private val mPostedImageTimestamp: AtomicLong = AtomicLong()

    private val mPostedImage: AtomicReference<CacheAnalyzingImageProxy?> = AtomicReference(null)

    override fun onImageAvailable(reader: ImageReader) {
        // acquireNextImage returns null when no new image is queued, and then nothing is done.
        val image: Image? = reader.acquireNextImage()
        image?.let {
            val displayRotation: Int = orientationManager.getDisplayRotation()
            val proxy: ImageProxy = RawImageProxy(it, displayRotation)
            analyze(proxy)
        }
    }

    @Synchronized
    private fun analyze(imageProxy: ImageProxy) {
        // Once closed, each incoming frame is closed at once, so its buffer goes back to the
        // reader.
        if (isClosed()) {
            imageProxy.close()
            return
        }

        val posted: CacheAnalyzingImageProxy? = mPostedImage.get()
        // Frames are dropped by timestamp only while a posted proxy exists. For example, if the
        // posted frame has timestamp 1000, frames with 1000 or 990 are closed.
        if (posted != null && imageProxy.timestamp <= mPostedImageTimestamp.get()) {
            // The given image is out of order with the image posted.
            imageProxy.close()
            return
        }

        if (posted == null || posted.isClosed()) {
            // Posts the new coming image instead of caching it if there is no onGoing one.
            val proxy = CacheAnalyzingImageProxy(imageProxy, this)
            mPostedImage.set(proxy)
            mPostedImageTimestamp.set(proxy.timestamp)
            // The analyzer must close the proxy itself. If it throws, the catch closes the proxy,
            // so the close listener still releases the cached frame.
            mAnalysisExecutor.execute {
                try {
                    mAnalyzer.analyze(proxy)
                } catch (e: Exception) {
                    proxy.close()
                }
            }
        } else {
            // Caches the image if there is an onGoing one.
            mCachedImage?.close()
            // Only the newest waiting frame is kept.
            mCachedImage = imageProxy
        }
    }

    @Synchronized
    fun analyzeCachedImage() {
        mCachedImage?.let {
            // The slot is cleared before analyze, so this frame is not submitted twice. analyze
            // may still put a newer frame into the slot.
            mCachedImage = null
            analyze(it)
        }
    }

    fun open() {
        mIsClosed.set(false)
    }

    @Synchronized
    override fun close() {
        mIsClosed.set(true)
        mCachedImage?.close()
        mCachedImage = null
    }

    fun isClosed(): Boolean = mIsClosed.get()

    /**
     * A wrapper class of ImageProxy which analyzes the coming images when the previous image is
     * closed.
     */
    class CacheAnalyzingImageProxy(
        image: ImageProxy, analysisListener: ImageAnalysisListener
    ) : ForwardingImageProxy(image) {

        var mClosed: Boolean = false

        // A weak reference, so a frame still held by the analyzer does not keep the listener
        // alive.
        private val mReference: WeakReference<ImageAnalysisListener> =
            WeakReference(analysisListener)

        init {
            addOnImageCloseListener {
                mClosed = true

                // If the listener is gone or closed, the cached frame is not analyzed from here.
                val listener = mReference.get()
                if (listener != null && !listener.isClosed()) {
                    listener.mBackgroundExecutor.execute {
                        listener.analyzeCachedImage()
                    }
                }
            }
        }

        fun isClosed(): Boolean = mClosed
    }
}
