/*
 * Exercises the note text page of the memo editor: undo and redo, the full-screen text dialog and
 * its held-undo repeat, clearing, the background colour picker, dictation, image text scanning and
 * the rules for when leaving or saving writes to the database. Each test opens the editor with the
 * Editor helpers, reaches views through page, and drives them by clicks, raw touch events or faked
 * activity results. The press helper sends a tap as touch events. The collect helper gathers the
 * colour swatches of the spectrum dialog. The scan helper renders text into an image and feeds it
 * back as a gallery pick.
 */
package com.ralvatec.newmemo.fragment;

import static com.ralvatec.newmemo.Editor.menu;
import static com.ralvatec.newmemo.Editor.note;
import static com.ralvatec.newmemo.Editor.open;
import static com.ralvatec.newmemo.Editor.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.orm.SugarRecord;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.activity.MainActivity;
import com.ralvatec.newmemo.activity.Screens;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.thebluealliance.spectrum.SpectrumDialog;
import com.thebluealliance.spectrum.internal.ColorItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateUpdateFragmentTest {

    /**
     * Undo and redo act on touch events, as the held-undo test shows, so a tap is sent as a
     * down-up pair instead of performClick.
     */
    private static void press(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Walks the view tree depth-first and adds every ColorItem in layout order, so list indexes
     * match the order of the swatches on screen.
     */
    private static void collect(View v, List<ColorItem> items) {
        if (v instanceof ColorItem) items.add((ColorItem) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), items);
    }

    @Test
    public void undoRedoClearAndTheFullScreenEditor() {
        CreateUpdateNoteActivity a = open((Long) null).get();
        View v = page(a, 0);
        EditText text = v.findViewById(R.id.memotext);
        text.append("hello");
        text.append(" world");
        // Each append is a separate history step, so one undo removes only " world".
        press(v.findViewById(R.id.undo));
        assertEquals("hello", text.getText().toString());
        press(v.findViewById(R.id.redo));
        assertEquals("hello world", text.getText().toString());

        v.findViewById(R.id.fullEdit).performClick();
        ShadowLooper.idleMainLooper();
        // The full-screen dialog is expected to start with the page's current text, "hello world".
        View full = a.getSupportFragmentManager().findFragmentByTag(FullScreenMemoTextDialog.TAG).getView();
        EditText fullText = full.findViewById(R.id.memoDialogText);
        assertEquals("hello world", fullText.getText().toString());
        fullText.append("!");
        fullText.append("?");
        // Undo in the dialog removes only "?", and the back arrow copies "hello world!" back to
        // the page.
        press(full.findViewById(R.id.undo));
        full.findViewById(R.id.backArrow).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("hello world!", text.getText().toString());

        v.findViewById(R.id.clear).performClick();
        ShadowLooper.idleMainLooper();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("", text.getText().toString());
        press(v.findViewById(R.id.undo));
        assertEquals("", text.getText().toString());
    }

    @Test
    public void heldUndoStopsOnCancelAndWhenTheFullScreenEditorCloses() {
        CreateUpdateNoteActivity a = open((Long) null).get();
        page(a, 0).findViewById(R.id.fullEdit).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(FullScreenMemoTextDialog.TAG);
        EditText fullText = dialog.getView().findViewById(R.id.memoDialogText);
        fullText.append("a");
        fullText.append("b");
        fullText.append("c");
        View undo = dialog.getView().findViewById(R.id.undo);
        // Holding undo removes "c" at once; the cancel stops it, and idling a full second must not
        // remove any more characters.
        undo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        undo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("ab", fullText.getText().toString());

        // The decor view takes window coordinates, so the undo button's window position plus one
        // pixel aims a new press inside it.
        int[] at = new int[2];
        undo.getLocationInWindow(at);
        dialog.getDialog().getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
        // This second press is never released, so it keeps repeating until the dialog is
        // dismissed; a further idle second must still leave "a".
        assertEquals("a", fullText.getText().toString());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("a", fullText.getText().toString());
    }

    @Test
    public void colourDialogColoursTheNoteAndItsListRow() {
        ActivityController<CreateUpdateNoteActivity> c = open(note("red", 2));
        page(c.get(), 0).findViewById(R.id.colorLayout).performClick();
        ShadowLooper.idleMainLooper();
        SpectrumDialog dialog = (SpectrumDialog) c.get().getSupportFragmentManager().findFragmentByTag("note_background dialog");
        List<ColorItem> items = new ArrayList<>();
        collect(dialog.getDialog().getWindow().getDecorView(), items);
        // Before any pick, the second swatch is expected to show its first child.
        assertEquals(View.VISIBLE, ((ViewGroup) items.get(1)).getChildAt(0).getVisibility());
        // Picking the third swatch must recolour the page at once to color_3, and leaving must
        // store that colour in the memo.
        items.get(2).performClick();
        ShadowLooper.idleMainLooper();
        int color3 = c.get().getResources().getColor(R.color.color_3);
        assertEquals(color3, ((ColorDrawable) page(c.get(), 0).findViewById(R.id.creatememolayout).getBackground()).getColor());
        c.get().onBackPressed();
        c.pause();
        assertEquals(color3, SugarRecord.first(Memo.class).getColor());

        RecyclerView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.recycler_view);
        // Measuring and laying out the list by hand makes it create its rows without a real
        // window, so the first row can be inspected.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View row = list.getChildAt(0).findViewById(R.id.memo_item_parent_layout);
        assertEquals(color3, ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void dictationAndTextScanStartTheirActivities() {
        CreateUpdateNoteActivity a = open((Long) null).get();
        EditText text = page(a, 0).findViewById(R.id.memotext);
        text.setText("note ");
        page(a, 0).findViewById(R.id.actionSpeak).performClick();
        Intent speech = shadowOf(a).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // The recognised phrase is appended to the existing text, turning "note " into "note
        // spoken".
        shadowOf(a).receiveResult(speech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("spoken"))));
        assertEquals("note spoken", text.getText().toString());

        page(a, 0).findViewById(R.id.actionMLImage).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // memoImpl reports a pending camera or gallery request while the picker is open; a
        // cancelled result must reset it and show the no-image toast.
        assertTrue(CreateUpdateNoteActivity.memoImpl.isCameraOrGallery());
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(CreateUpdateNoteActivity.memoImpl.isCameraOrGallery());
        assertEquals(a.getString(R.string.toast_no_image_select), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledDictationLeavesTheNoteSavable() {
        ActivityController<CreateUpdateNoteActivity> c = open((Long) null);
        ((EditText) page(c.get(), 0).findViewById(R.id.memotext)).setText("Call the bank.");
        page(c.get(), 0).findViewById(R.id.actionSpeak).performClick();
        // A cancelled dictation comes back with null data; the note must still save with its typed
        // text.
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        menu(c.get(), R.id.action_save);
        c.pause();
        assertEquals("Call the bank.", SugarRecord.first(Memo.class).getMemoText());
    }

    /**
     * Draws words in 80-pixel black text on a white 900x200 bitmap and writes it as a PNG in the
     * cache. It then starts the text scan and returns a content URI for the file as the picked
     * image. An empty string gives a blank image.
     */
    private static void scan(CreateUpdateNoteActivity a, String words) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(80);
        new Canvas(bitmap).drawText(words, 40, 130, paint);
        File file = new File(a.getCacheDir(), "scan.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page(a, 0).findViewById(R.id.actionMLImage).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(a, "com.ralvatec.newmemo.fileprovider", file)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scannedPictureAppendsItsWords() throws Exception {
        CreateUpdateNoteActivity a = open((Long) null).get();
        EditText text = page(a, 0).findViewById(R.id.memotext);
        text.setText("Shopping");
        scan(a, "MILK AND BREAD");
        // Text recognition finishes later than the activity result, so the test waits on the text
        // before asserting.
        Screens.until(() -> text.getText().toString().contains("BREAD"));
        // The scanned words go after a blank line, between two rule lines of ten asterisks.
        assertEquals("Shopping\n\n**********\nMILK AND BREAD\n**********", text.getText().toString());

        ShadowToast.reset();
        // A blank image has no words, so instead of changing the text the editor is expected to
        // show the no-text toast.
        scan(a, "");
        Screens.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.toast_no_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesOnlyWhenSomethingChangedAndAutoSaveOrSaveAllowsIt() {
        long id = note("same", 1);
        ActivityController<CreateUpdateNoteActivity> c = open(id);
        // Leaving an unchanged note must not save it, so its update time stays at the value 1 it
        // was created with.
        c.get().onBackPressed();
        c.pause();
        assertEquals(1L, (long) SugarRecord.findById(Memo.class, id).getUpdateTime());

        // With auto-save off, leaving with whitespace-only text must keep the stored text "same".
        AppPreferenceManager.setBoolean("AUTO_SAVE_SWITCH", false);
        c = open(id);
        ((EditText) page(c.get(), 0).findViewById(R.id.memotext)).setText("   ");
        c.get().onBackPressed();
        c.pause();
        assertEquals("same", SugarRecord.findById(Memo.class, id).getMemoText());

        c = open(id);
        ((EditText) page(c.get(), 0).findViewById(R.id.memotext)).setText("   ");
        ((CreateUpdateFragment) c.get().getSupportFragmentManager().getFragments().get(0)).saveButton();
        c.pause();
        assertEquals(c.get().getString(R.string.default_memo_text), SugarRecord.findById(Memo.class, id).getMemoText());
    }
}
