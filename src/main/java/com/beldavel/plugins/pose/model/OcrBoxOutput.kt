package com.beldavel.plugins.pose.model

/**
 * The text lines read in one target box.
 */
class OcrBoxOutput(
    val tid: Int,
    val results: List<OcrDetBox>
)
