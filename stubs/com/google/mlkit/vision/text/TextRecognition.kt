// Stand-in for ML Kit's TextRecognition: hands out text recognisers.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}
