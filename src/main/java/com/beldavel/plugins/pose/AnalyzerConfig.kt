package com.beldavel.plugins.pose

/**
 * Which analyses run on each camera frame, as set by the "config" call.
 */
class AnalyzerConfig(val pose: Boolean, val face: Boolean, val person: Boolean)
