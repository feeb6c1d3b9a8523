// Stand-in for ML Kit's Text: blocks of lines, each with its corner points and confidence.
package com.google.mlkit.vision.text

import android.graphics.Point

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    /** cornerPoints: top-left, top-right, bottom-right, bottom-left; confidence 0..1. */
    class Line(val text: String, val cornerPoints: Array<Point>?, val confidence: Float)
}
