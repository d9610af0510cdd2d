// Stand-in for ML Kit's TextRecognition (com.google.mlkit:text-recognition): hands out the Tesseract-backed recognizer.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        // Options are ignored.
        return new TextRecognizer();
    }
}
