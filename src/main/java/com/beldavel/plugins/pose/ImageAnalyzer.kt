package com.beldavel.plugins.pose

/**
 * Analyses one camera image; the analyzer closes the proxy when done with it.
 */
interface ImageAnalyzer {
    fun analyze(proxy: ImageProxy)
}
