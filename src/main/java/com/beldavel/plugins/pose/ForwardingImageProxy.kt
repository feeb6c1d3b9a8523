/*
 * Wraps an ImageProxy and forwards reads to it under the wrapper's lock. After close, it notifies
 * registered listeners, passing them the wrapper itself.
 */
package com.beldavel.plugins.pose

import android.media.Image

/*
  ForwardingImageProxy
  Class that wraps another ImageProxy and forwards calls to it.
 */
abstract class ForwardingImageProxy(protected val mImage: ImageProxy) : ImageProxy {
    private val mOnImageCloseListeners: MutableSet<OnImageCloseListener> =
        HashSet()

    override fun close() {
        synchronized(this) { mImage.close() }
        // Notification happens after the lock is released, so listeners do not run while holding
        // it.
        notifyOnImageCloseListeners()
    }

    @Synchronized
    override fun getImage(): Image? {
        return mImage.getImage()
    }

    @get:Synchronized
    override val width: Int
        get() = mImage.width

    @get:Synchronized
    override val height: Int
        get() = mImage.height

    @get:Synchronized
    override val timestamp: Long
        get() = mImage.timestamp

    @get:Synchronized
    override val rotationDegrees: Int
        get() = mImage.rotationDegrees

    @Synchronized
    fun addOnImageCloseListener(listener: OnImageCloseListener) {
        mOnImageCloseListeners.add(listener)
    }


    protected open fun notifyOnImageCloseListeners() {
        val listenerSet: Set<OnImageCloseListener>
        // Iterating over a snapshot lets listeners register further listeners during notification
        // without changing the set being walked; a listener added twice is held once by the
        // HashSet.
        synchronized(this) { listenerSet = HashSet(mOnImageCloseListeners) }
        for (listener in listenerSet) {
            listener.onImageClose(this)
        }
    }
}
