// Stand-in for ML Kit's TextRecognizer: hands the picture to Debian's tesseract-ocr and returns
// a line per tesseract line (words joined by spaces, mean word confidence / 100), grouped into
// blocks by tesseract's block number. A failing tesseract fails the task.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Point
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.internal.Vision
import java.io.Closeable
import java.io.File
import java.io.IOException

class TextRecognizer internal constructor() : Closeable {
    fun process(bitmap: Bitmap, rotationDegrees: Int): Task<Text> = Vision.task {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { Vision.upright(bitmap, rotationDegrees).compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "-", "--dpi", "300", "tsv").start()
            val tsv = process.inputStream.bufferedReader().readLines()
            val err = process.errorStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IOException("tesseract failed: $err")
            parse(tsv)
        } finally {
            png.delete()
        }
    }

    // Columns: level, page, block, par, line, word, left, top, width, height, conf, text.
    private fun parse(tsv: List<String>): Text {
        val rows = tsv.drop(1).map { it.split('\t') }.filter { it.size >= 12 }
        val blocks = LinkedHashMap<String, MutableList<Text.Line>>()
        for (line in rows.filter { it[0] == "4" }) {
            val words = rows.filter { it[0] == "5" && it.subList(1, 5) == line.subList(1, 5) && it[11].isNotBlank() }
            if (words.isEmpty()) continue
            val (l, t, w, h) = line.subList(6, 10).map { it.toInt() }
            val corners = arrayOf(Point(l, t), Point(l + w, t), Point(l + w, t + h), Point(l, t + h))
            val confidence = words.map { it[10].toFloat() }.average().toFloat() / 100f
            blocks.getOrPut(line[2]) { ArrayList() }
                .add(Text.Line(words.joinToString(" ") { it[11] }, corners, confidence))
        }
        return Text(blocks.values.map { Text.TextBlock(it) })
    }

    override fun close() {}
}
