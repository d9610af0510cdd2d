/*
 * Moves notes between the home, archive, starred and secure lists, checking the visible row texts
 * after each step. Rows list the note with the larger second argument first, so with notes a..d, d
 * sits at position 0. Every action shifts the rows, so each later position and assert depends on
 * the steps before it. The activities share one database, and switching screens uses pause and
 * resume or a fresh start to reload a list.
 */
package com.ralvatec.newmemo.activity;

import static com.ralvatec.newmemo.activity.Screens.*;
import static org.junit.Assert.*;

import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArchiveStarSecureTest {

    /**
     * Gets the swipe handler from the list's first item decoration, where ItemTouchHelper attaches
     * itself. It reads the private mCallback field and calls onSwiped toward START, as a finished
     * swipe gesture would. This relies on ItemTouchHelper being decoration 0.
     */
    static void swipe(RecyclerView list, int position) {
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(list.getItemDecorationAt(0), "mCallback");
        callback.onSwiped(list.getChildViewHolder(row(list, position)), ItemTouchHelper.START);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void archiveByRowSelectionAndSwipeWithUndoThenUnarchive() {
        note("a", 1L);
        note("b", 2L);
        note("c", 3L);
        note("d", 4L);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        // Trace: d goes to the archive from its row menu, c by selection and toolbar, and b by
        // swipe, leaving only a.
        rowMenu(main, 0, R.id.action_move_to_archives);
        select(main, 0);
        toolbar(main, R.id.action_archive);
        swipe(list(main), 0);
        assertEquals(List.of("a"), texts(main));
        // Undo on the snackbar brings b back above a.
        main.findViewById(R.id.snackbar_action).performClick();
        assertEquals(List.of("b", "a"), texts(main));
        // Swipes b to the archive again, so the archive holds d, c and b.
        swipe(list(main), 0);

        // Pausing now lets the later resume reload the home list with the archive's changes.
        home.pause();
        ActivityController<ArchivedActivity> shelf = Robolectric.buildActivity(ArchivedActivity.class).setup();
        ArchivedActivity archive = shelf.get();
        assertEquals(List.of("d", "c", "b"), texts(archive));
        select(archive, 0);
        // d is unarchived by selection and c by swipe, leaving b alone in the archive.
        toolbar(archive, R.id.action_remove_archives);
        swipe(list(archive), 0);
        assertEquals(List.of("b"), texts(archive));
        shelf.pause().resume(); // back from opening a note
        home.resume();
        // d and c are back on the home list above a; b stays archived.
        assertEquals(List.of("d", "c", "a"), texts(main));
    }

    @Test
    public void starFromRowAndSelectionThenUnstarOnStarredScreen() {
        note("a", 1L);
        note("b", 2L);
        note("c", 3L);
        MainActivity main = start(MainActivity.class);
        // c is starred from its row menu and b, now at position 1, by selection; the starred
        // screen lists them as c, b.
        rowMenu(main, 0, R.id.action_memo_star);
        select(main, 1);
        toolbar(main, R.id.action_star);

        StarredActivity starred = start(StarredActivity.class);
        assertEquals(List.of("c", "b"), texts(starred));
        rowMenu(starred, 0, R.id.action_remove_memo_star);
        select(starred, 0);
        toolbar(starred, R.id.action_remove_star);
        // One unstar by row menu and one by selection leave no starred notes, so the empty-list
        // layout shows.
        assertEquals(0, Memo.count(Memo.class, "STARRED = 1", null));
        assertEquals(View.VISIBLE, starred.findViewById(R.id.nomemolayout).getVisibility());
    }

    @Test
    public void secureNotesLeaveOtherListsAndShowAfterInfoAndBiometrics() {
        note("a", 1L);
        note("b", 2L);
        note("c", 3L, false, true);
        MainActivity main = start(MainActivity.class);
        // c goes secure from its row menu, then b by selection, leaving a on the home list.
        rowMenu(main, 0, R.id.action_move_to_secure_notes);
        select(main, 0);
        toolbar(main, R.id.action_secure);
        assertEquals(List.of("a"), texts(main));
        // The starred screen is empty afterwards, so secure notes are kept out of it as well.
        assertEquals(List.of(), texts(start(StarredActivity.class)));

        biometrics(true);
        Constant.IS_REFRESH_REQUIRED = true; // as a save in the editor leaves it
        SecureActivity secure = start(SecureActivity.class);
        // -1 is the positive button; the notes list stays without an adapter until biometric
        // authentication succeeds.
        dialog(-1);
        assertNull(list(secure).getAdapter());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("c", "b"), texts(secure));
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the sort must not wait for a background thread
        toolbar(secure, R.id.action_sort);
        // Choice 0 of the sort dialog reverses the order to b, c.
        dialog(0);
        assertEquals(List.of("b", "c"), texts(secure));
        select(secure, 0, 1);
        // Both notes leave the secure list and show again on the home list.
        toolbar(secure, R.id.action_remove_secure_note);
        assertEquals(List.of("a", "b", "c"), texts(start(MainActivity.class)));
    }

    @Test
    public void withoutBiometricsTheWarningStaysUntilNotesAreShownThenSearchFilters() throws Exception {
        note("secret plan", 1L, false, false, true);
        note("other", 2L, false, false, true);
        AppPreferenceManager.setBoolean("SECURE_NOTES_SHOWN", true);
        biometrics(false);
        SecureActivity secure = start(SecureActivity.class);
        // Back does not dismiss the warning; it stays until its positive button is pressed.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        dialog(-1);
        SearchView search = (SearchView) ((Toolbar) secure.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("plan", false);
        // Filtering finishes after the query change, so the list is polled until one row remains.
        until(() -> texts(secure).size() == 1);
        assertEquals(List.of("secret plan"), texts(secure));
    }
}
