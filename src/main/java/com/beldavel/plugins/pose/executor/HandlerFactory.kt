/*
 * Makes a new Handler that runs posted work on the given looper.
 */
package com.beldavel.plugins.pose.executor

import android.os.Handler
import android.os.Looper

object HandlerFactory {
    fun create(looper: Looper): Handler = Handler(looper)
}
