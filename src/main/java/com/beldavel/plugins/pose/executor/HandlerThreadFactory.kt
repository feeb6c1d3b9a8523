/*
 * Makes a named HandlerThread that is not yet started; the caller must start it.
 */
package com.beldavel.plugins.pose.executor

import android.os.HandlerThread

object HandlerThreadFactory {
    fun create(name: String): HandlerThread = HandlerThread(name)
}
