package com.beldavel.plugins.pose

/**
 * Receives an error code and a message, both as non-null strings.
 */
internal interface ErrorCallback {
    fun onError(errorCode: String, errorMessage: String)
}
