/*
 * Abstract wrapper that delegates the reference count, bitmap and meta to an inner frame under its
 * own lock. It notifies registered listeners after every release call, not only the final one.
 */
package com.beldavel.plugins.pose.image

import android.graphics.Bitmap

/**
 * 组合模式, 将各属性代理到内部的CameraFrame
 */
abstract class ForwardingCameraFrame(
    protected val mFrame: CameraFrame
) : CameraFrame {

    private val mListeners = HashSet<OnCameraFrameReleaseListener>()

    @Synchronized
    override fun refCnt(): Int {
        return mFrame.refCnt()
    }

    @Synchronized
    override fun retain() {
        mFrame.retain()
    }

    override fun release() {
        synchronized(this) {
            mFrame.release()
        }
        // Listeners run outside the lock on a copied set, so a listener can add listeners or call
        // back into this frame without deadlock or concurrent modification.
        notifyOnReleaseListeners()
    }

    override val bitmap: Bitmap
        @Synchronized get() = mFrame.bitmap

    override val meta: FrameMeta
        @Synchronized get() = mFrame.meta

    @Synchronized
    fun addOnReleaseListener(listener: OnCameraFrameReleaseListener) {
        mListeners.add(listener)
    }

    protected open fun notifyOnReleaseListeners() {
        val listeners = synchronized(this) {
            HashSet(mListeners)
        }
        listeners.forEach { l ->
            l.onRelease(this)
        }
    }
}
