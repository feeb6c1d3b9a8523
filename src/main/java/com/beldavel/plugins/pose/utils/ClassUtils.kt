package com.beldavel.plugins.pose.utils

object ClassUtils {
    /** Whether the class can be loaded (an optional dependency is on the class path). */
    fun isPresent(name: String): Boolean = try {
        Class.forName(name)
        true
    } catch (_: Throwable) {
        false
    }
}
