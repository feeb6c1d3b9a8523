/*
 * Single-method callback that reports an error code and message, usable as a Kotlin lambda.
 */
package com.beldavel.plugins.pose

internal fun interface ErrorCallback {
    fun onError(errorCode: String, errorMessage: String)
}
