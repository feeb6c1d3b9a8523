/*
 * A single lazily created daemon thread at maximum priority runs every task given to
 * highPriorityExecutor, in the order submitted.
 */
package com.beldavel.plugins.pose.executor

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object CameraExecutors {
    private val highPriority: Executor by lazy {
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "CameraHighPriority").apply {
                priority = Thread.MAX_PRIORITY
                // As a daemon thread, it never keeps the process alive.
                isDaemon = true
            }
        }
    }

    /** One shared thread of high priority. */
    fun highPriorityExecutor(): Executor = highPriority
}
