/*
 * Tests the picture page of the memo editor. Pictures come from a camera capture or a gallery
 * pick, which are faked by writing PNGs and returning activity results. They appear in a grid,
 * open a viewer on tap, and are saved as Picture rows joined to the memo. Deleting a picture, or
 * finding its file missing, must remove it from the grid and the database. The grid helper forces
 * a layout so rows exist to click. The png helper writes a small blank image for the faked
 * results.
 */
package com.ralvatec.newmemo.fragment;

import static com.ralvatec.newmemo.Editor.menu;
import static com.ralvatec.newmemo.Editor.note;
import static com.ralvatec.newmemo.Editor.open;
import static com.ralvatec.newmemo.Editor.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.orm.SugarRecord;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoPictureJoin;
import com.ralvatec.newmemo.model.Picture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PictureFragmentTest {

    /**
     * Measures and lays out the grid at 900x900 by hand so its child views exist without a real
     * window.
     */
    private static RecyclerView grid(CreateUpdateNoteActivity a) {
        RecyclerView grid = page(a, 1).findViewById(R.id.recycler_view);
        grid.measure(0, 0);
        grid.layout(0, 0, 900, 900);
        return grid;
    }

    /**
     * Writes a 60x40 blank PNG and closes the stream, so the file is complete before its activity
     * result is delivered.
     */
    private static void png(OutputStream out) throws Exception {
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void cameraAndGalleryPicturesAreShownViewedSavedAndDeleted() throws Exception {
        // FileProvider caches its roots statically, but each test has a new data directory.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric starts a manifest provider only when it is first resolved.
        assertNotNull(app.getContentResolver().acquireContentProviderClient("com.ralvatec.newmemo.com.squareup.picasso"));
        Intent intent = new Intent(app, CreateUpdateNoteActivity.class);
        ActivityController<CreateUpdateNoteActivity> c = open(intent);
        CreateUpdateNoteActivity a = c.get();
        page(a, 1).findViewById(R.id.camera).performClick();
        ShadowLooper.idleMainLooper();
        // Without the camera feature, the camera button is expected to show a snackbar instead of
        // starting an activity.
        assertEquals(a.getString(R.string.snackbar_camera_not_support),
                ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        page(a, 1).findViewById(R.id.camera).performClick();
        Intent capture = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Acts as the camera app by writing a PNG to the output URI the capture intent carries.
        png(a.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);

        page(a, 1).findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File file = new File(a.getCacheDir(), "gallery.png");
        png(new FileOutputStream(file));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(a, "com.ralvatec.newmemo.fileprovider", file)));
        RecyclerView grid = grid(a);
        assertEquals(2, grid.getAdapter().getItemCount());
        c.pause().resume(); // auto-save, then the explicit save below

        // Tapping the second grid item must open a viewer dialog, which is dismissed before
        // saving.
        grid.getChildAt(1).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        menu(a, R.id.action_save);
        c.pause();
        Memo memo = SugarRecord.first(Memo.class);
        for (Picture picture : SugarRecord.listAll(Picture.class)) {
            assertTrue(new File(picture.getPictureName()).exists());
            // After both the auto-save and the explicit save, each picture's file must exist and
            // have exactly one join row to the memo, so saving twice must not duplicate joins.
            assertEquals(1, SugarRecord.count(MemoPictureJoin.class, "PICTURE_ID = ? AND MEMO_ID = ?",
                    new String[]{"" + picture.getId(), "" + memo.getId()}));
        }

        // The DATA extra carries the memo id, so the editor reopens the saved memo with its two
        // pictures.
        a = open(intent.putExtra("DATA", memo.getId())).get();
        grid = grid(a);
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.getChildAt(0).findViewById(R.id.deletepicture).performClick();
        ShadowLooper.idleMainLooper();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(1, SugarRecord.count(Picture.class));
        assertEquals(1, SugarRecord.count(MemoPictureJoin.class));
    }

    @Test
    public void aPictureWhoseFileIsGoneLeavesTheGridAndTheOthersStay() throws Exception {
        long memo = note("m", 0);
        File kept = new File(RuntimeEnvironment.getApplication().getCacheDir(), "kept.png");
        png(new FileOutputStream(kept));
        // Makes one picture whose path has no file and one whose file exists, each joined to the
        // memo.
        for (String name : new String[]{"/gone.png", kept.getPath()}) {
            Picture picture = new Picture();
            picture.setPictureName(name);
            MemoPictureJoin join = new MemoPictureJoin();
            join.setPictureId(SugarRecord.save(picture));
            join.setMemoId(memo);
            SugarRecord.save(join);
        }
        CreateUpdateNoteActivity a = open(memo).get();
        grid(a);
        // The first layout starts the grid's loading, and idling the looper lets the missing file
        // be detected before the counts are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, grid(a).getChildCount());
        assertEquals(1, grid(a).getAdapter().getItemCount());
        // The missing picture must leave both the grid and the Picture table, while the kept one
        // stays.
        assertEquals(1, SugarRecord.count(Picture.class));
    }
}
