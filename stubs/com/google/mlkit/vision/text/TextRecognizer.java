// Stand-in for ML Kit's on-device TextRecognizer (com.google.mlkit:text-recognition), whose native pipeline does not
// run here: it hands the image on to Debian's Tesseract (`tesseract`, packages tesseract-ocr and tesseract-ocr-eng)
// on a worker thread. The Task's listeners run on the main thread; a failed run fails the Task.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TextRecognizer {
    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                source.setResult(new Text(tesseract(image.getBytes())));
            } catch (Exception e) {
                source.setException(e);
            }
        }).start();
        return source.getTask();
    }

    /** The lines Tesseract read, blank lines and the page break left out. */
    private static String tesseract(byte[] bytes) throws IOException, InterruptedException {
        File file = File.createTempFile("ocr", ".img");
        try {
            Files.write(file.toPath(), bytes);
            // Needs a tesseract binary on the PATH, which ML Kit never calls.
            Process process = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", "eng")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int exit = process.waitFor();
            if (exit != 0) {
                throw new IOException("tesseract exited with " + exit);
            }
            return out.replace("\f", "").replaceAll("\\s*\n\\s*", "\n").trim();
        } finally {
            file.delete();
        }
    }
}
