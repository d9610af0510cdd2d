/*
 * Checks that a drawing on the note editor's canvas page keeps its pen size, colour, eraser, undo
 * and redo results once saved, that it shows again on reopening, and that clearing it empties the
 * stored image. The static stroke helper draws a horizontal line across the canvas. The pixel
 * helper decodes the stored PNG and reads one pixel from it. The test must run its steps in order:
 * strokes, settings, eraser, history, then save and reopen.
 */
package com.ralvatec.newmemo.fragment;

import static com.ralvatec.newmemo.Editor.menu;
import static com.ralvatec.newmemo.Editor.open;
import static com.ralvatec.newmemo.Editor.page;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.orm.SugarRecord;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.adapter.CanvasView;
import com.ralvatec.newmemo.model.Memo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Native graphics mode makes Robolectric rasterize real pixels, which the colour assertions read
 * back from the saved PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasFragmentTest {

    /**
     * Sends down, move and up events at one height, so each call is one horizontal stroke from
     * x=10 to x=90 at row y.
     */
    private static void stroke(View v, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 90, y, 0));
    }

    /**
     * Samples column 50, the middle of every stroke drawn by stroke, at row y of the decoded
     * image.
     */
    private static int pixel(byte[] png, int y) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        return bitmap.getPixel(50, y);
    }

    @Test
    public void drawingWithColourSizeEraserUndoRedoIsSavedAndShownAgain() {
        ActivityController<CreateUpdateNoteActivity> c = open((Long) null);
        View page = page(c.get(), 2);
        CanvasView canvas = page.findViewById(R.id.canvasView);
        // These two strokes use the canvas's starting pen; the test expects them in black and thin
        // enough that the one at y=140 does not reach y=152.
        stroke(canvas, 20);
        stroke(canvas, 140);

        page.findViewById(R.id.size).performClick();
        // The size dialog opens through the fragment manager, so the looper must run before the
        // fragment with tag "123" can be found.
        ShadowLooper.idleMainLooper();
        ((SeekBar) ((DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("123")).getDialog()
                .findViewById(R.id.drawSeekBar)).setProgress(30);
        page.findViewById(R.id.drawColor).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
        View box = colours.findViewById(R.id.ambilwarna_viewSatBri);
        // Touches the top-right corner of the saturation/brightness box; with the picker's
        // starting hue the test expects this to give pure red.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, box.getWidth(), 0, 0));
        colours.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Red stroke at y=60 with size 30, which is thick enough to still colour y=72 (12 rows
        // below its centre).
        stroke(canvas, 60);

        // Switches to the eraser, so the next two strokes erase at y=20 and y=60.
        page.findViewById(R.id.eraserOrDraw).performClick();
        stroke(canvas, 20);
        stroke(canvas, 60);
        // Two undos remove both erasures; the redo puts back only the erasure at y=20, so the red
        // line at y=60 survives.
        page.findViewById(R.id.undo).performClick();
        page.findViewById(R.id.undo).performClick();
        page.findViewById(R.id.redo).performClick();
        menu(c.get(), R.id.action_save);
        // Pausing the controller lets the editor's lifecycle complete the save before the database
        // is read.
        c.pause();
        byte[] image = SugarRecord.first(Memo.class).getImage();
        assertEquals(Color.TRANSPARENT, pixel(image, 20));
        assertEquals(Color.RED, pixel(image, 72));
        assertEquals(Color.BLACK, pixel(image, 140));
        assertEquals(Color.TRANSPARENT, pixel(image, 152));

        // Reopens the saved memo by id to check that its stored drawing is loaded back onto the
        // canvas.
        c = open(SugarRecord.first(Memo.class).getId());
        page = page(c.get(), 2);
        assertEquals(Color.RED, pixel(((CanvasView) page.findViewById(R.id.canvasView)).getBitmapAsByteArray(), 60));
        page.findViewById(R.id.clearall).performClick();
        // After clearall, leaving with back and pausing must store an empty byte array, not the
        // old drawing.
        c.get().onBackPressed();
        c.pause();
        assertEquals(0, SugarRecord.first(Memo.class).getImage().length);
    }
}
