/*
 * Pairs a target id with optional pose values.
 */
package com.beldavel.plugins.pose.model

class PoseBoxOutput(
    val tid: Int,
    val pose: List<Float>?
)
