// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common): holds the bytes of a picked image for the
// Tesseract-backed TextRecognizer stand-in.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {
    private final byte[] bytes;

    private InputImage(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Reads the image through the ContentResolver; an image that cannot be read throws IOException. */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            // Keeps the raw bytes undecoded, unlike ML Kit, which decodes a bitmap here.
            return new InputImage(in.readAllBytes());
        }
    }

    public byte[] getBytes() {
        return bytes;
    }
}
