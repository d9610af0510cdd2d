/*
 * Copies an image Uri into a JPEG file. It reads the picture's size without decoding pixels, picks
 * a power-of-two sample size and decodes the reduced bitmap. It then writes the result at quality
 * 80, either over path or into a new time-named file in getFilesDir. Any exception returns path
 * unchanged.
 */
package com.ralvatec.newmemo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ralvatec.newmemo.AppClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Stores scaled-down JPEG copies of picked or captured pictures in the app's private files.
 */
public class FileUtils {

    private static final int MAX_SIZE = 1280;

    /**
     * Returns the absolute path of the written copy, or path itself when the image cannot be read.
     */
    public static String compressImageFile(String path, boolean shouldOverride, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = AppClass.getContext().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            // The bounds pass consumes the stream, so it is opened again for the real decode.
            in.close();

            int sampleSize = 1;
            // Doubles while half the sampled size still reaches 1280 on either side; 4000x3000
            // stops at 2 and decodes to 2000x1500. A failed bounds read leaves sizes of -1, so the
            // sample stays 1.
            while (options.outWidth / (sampleSize * 2) >= MAX_SIZE || options.outHeight / (sampleSize * 2) >= MAX_SIZE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = AppClass.getContext().getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) return path;

            File file = shouldOverride ? new File(path)
                    : new File(AppClass.getContext().getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            bitmap.recycle();
            return file.getAbsolutePath();
        } catch (Exception e) {
            return path;
        }
    }
}
