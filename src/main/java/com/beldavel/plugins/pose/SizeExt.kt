/*
 * Size helpers: swapped width and height, width over height, and the shorter side.
 */
package com.beldavel.plugins.pose

import android.util.Size
import kotlin.math.min

fun Size.flipped(): Size = Size(height, width)

/** width / height */
val Size.aspectRatio: Double
    get() = width.toDouble() / height

fun getShortestSide(size: Size): Int = min(size.width, size.height)
