/*
 * Checks that CanvasView hands back its loaded image bytes unchanged while nothing has been drawn
 * on it, and returns null when it is empty or cleared.
 */
package com.ralvatec.newmemo.adapter;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CanvasViewTest {
    @Test
    public void untouchedCanvasGivesBackWhatItLoaded() {
        CanvasView canvas = new CanvasView(RuntimeEnvironment.getApplication(), null);
        // A canvas with nothing loaded or drawn returns null rather than an encoded empty image.
        assertNull(canvas.getBitmapAsByteArray());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        canvas.drawBitmap(bytes);
        // assertSame requires the very array that was loaded, so an untouched canvas returns it
        // without re-encoding.
        assertSame(bytes, canvas.getBitmapAsByteArray());
        canvas.clear();
        assertNull(canvas.getBitmapAsByteArray());
    }
}
