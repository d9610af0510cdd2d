// Stand-in for ML Kit's TextRecognizerOptions (com.google.mlkit:text-recognition): Latin script, the only one here.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
