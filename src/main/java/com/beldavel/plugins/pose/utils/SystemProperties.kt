/*
 * Snapshots the model, manufacturer and SDK level under property-style keys. loadCache swaps in a
 * whole new map, so readers see either the empty map or the full one.
 */
package com.beldavel.plugins.pose.utils

import android.os.Build

/** Device properties, read once when the plug-in attaches. */
object SystemProperties {
    @Volatile
    var cache: Map<String, String> = emptyMap()
        private set

    fun loadCache() {
        cache = mapOf(
            "ro.product.model" to Build.MODEL,
            "ro.product.manufacturer" to Build.MANUFACTURER,
            "ro.build.version.sdk" to Build.VERSION.SDK_INT.toString()
        )
    }
}
