/*
 * Drives the main note list under Robolectric: each test seeds the database with Screens helpers,
 * starts MainActivity, taps toolbar, row, dialog and drawer items, and checks the adapter's list,
 * started intents and stored preferences. Database rows and preferences persist across start calls
 * within one test. Tests that change a preference therefore start a fresh instance before
 * checking, and the view-switch check relies on the same persistence.
 */
package com.ralvatec.newmemo.activity;

import static com.ralvatec.newmemo.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.navigation.NavigationView;
import com.orm.SugarRecord;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoAlarm;
import com.ralvatec.newmemo.model.MemoTagJoin;
import com.ralvatec.newmemo.model.Tag;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnActiveNotesNewestFirstOrByCreation() {
        // With nothing saved yet, the empty-state layout shows; this instance is then dropped and
        // a new one is started after seeding.
        assertEquals(View.VISIBLE, start(MainActivity.class).findViewById(R.id.nomemolayout).getVisibility());
        // Update times 1 and 5 set the default order, newest first, so "new" must come before
        // "old" even though "old" was saved first.
        Memo old = note("old", 1L);
        old.setTime(null); // as a CSV import without a TIME column leaves it
        // Saving again updates the same row with the null time, so the list must still show a note
        // that lacks one.
        old.save();
        note("new", 5L);
        // The archived and the secure note have the highest update time, so their absence from the
        // list shows they are filtered out rather than sorted last.
        note("archived", 9L, true);
        note("secure", 9L, false, false, true);

        MainActivity main = start(MainActivity.class);
        assertEquals(List.of("new", "old"), texts(main));
        // Row 1 is "old"; its click must open the editor with that note's id in the "DATA" extra.
        row(list(main), 1).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateUpdateNoteActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(old.getId(), (Long) edit.getLongExtra("DATA", 0));

        // With creation order chosen, notes come back in insertion order, so "old" is first; a
        // fresh instance picks the preference up.
        AppPreferenceManager.setBoolean("SORT_BY_CREATION_DATE", true);
        assertEquals(List.of("old", "new"), texts(start(MainActivity.class)));
    }

    @Test
    public void lockShowsListOnlyAfterBiometricSuccess() {
        note("hidden", 1L);
        // Biometrics are reported as available and the lock preference, keyed by a string
        // resource, is turned on.
        biometrics(true);
        AppPreferenceManager.setBoolean(RuntimeEnvironment.getApplication().getString(R.string.use_fingerprint_to_authenticate_key), true);

        MainActivity main = start(MainActivity.class);
        // While the prompt is pending no adapter is set at all, not even an empty one.
        assertNull(list(main).getAdapter());
        // The success callback is delivered through the main looper, which must be idled before
        // the list appears.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("hidden"), texts(main));
    }

    @Test
    public void sortAndSearchTheList() throws Exception {
        // Update times 3, 1 and 2 make the default order "Buy MILK", "x", "call Bob", which
        // differs from the creation order.
        note("Buy MILK", 3L);
        note("call Bob", 1L);
        Memo x = note("x", 2L);
        // "x" can only match the search through its title, so the search must look at titles as
        // well as texts.
        x.setMemoTitle("Milk run");
        x.save();
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the sort must not wait for a background thread
        MainActivity main = start(MainActivity.class);
        // Row 2 is "call Bob"; both later orders keep it where its update or creation time puts
        // it, so starring does not move it.
        rowMenu(main, 2, R.id.action_memo_star);

        toolbar(main, R.id.action_sort);
        // The first sort choice stores creation order, giving insertion order.
        dialog(0);
        assertEquals(List.of("Buy MILK", "call Bob", "x"), texts(main));
        assertTrue(AppPreferenceManager.getBoolean("SORT_BY_CREATION_DATE"));
        toolbar(main, R.id.action_sort);
        // The second choice returns to update time, newest first.
        dialog(1);
        assertEquals(List.of("Buy MILK", "x", "call Bob"), texts(main));

        // The search field is the action view of the toolbar's search item.
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("milk", false);
        // Filtering finishes off the main thread, so the list is polled until it shrinks; "milk"
        // matches "Buy MILK" and the title "Milk run" regardless of case.
        until(() -> texts(main).size() == 2);
        assertEquals(List.of("Buy MILK", "x"), texts(main));
        search.setQuery("BOB", false);
        // "BOB" matches only "call Bob", again ignoring case.
        until(() -> texts(main).size() == 1);
        assertEquals(List.of("call Bob"), texts(main));
    }

    @Test
    public void filterByTagsAndSwitchViewKeptAcrossRestarts() {
        Utils.getTagList();
        Tag work = tag("Work");
        Memo a = note("a", 1L);
        Memo b = note("b", 2L);
        note("c", 3L);
        join(a, work);
        join(b, work);
        // b carries both tags, a only Work, and c none.
        join(b, tag("Home"));
        MainActivity main = start(MainActivity.class);

        toolbar(main, R.id.action_filter);
        // Tapping the first two items of the tag dialog and confirming keeps only tagged notes, b
        // and a, newest first.
        dialog(0);
        dialog(1);
        dialog(-1);
        assertEquals(List.of("b", "a"), texts(main));
        toolbar(main, R.id.action_filter);
        // Tapping the same two items again clears them, so confirming brings back all three notes.
        dialog(0);
        dialog(1);
        dialog(-1);
        assertEquals(List.of("c", "b", "a"), texts(main));

        // The switch replaces the layout manager with a staggered grid and is stored, so a
        // restarted activity opens in the grid.
        toolbar(main, R.id.switch_view);
        assertTrue(list(main).getLayoutManager() instanceof StaggeredGridLayoutManager);
        main = start(MainActivity.class);
        assertTrue(list(main).getLayoutManager() instanceof StaggeredGridLayoutManager);
        toolbar(main, R.id.switch_view);
        assertTrue(list(main).getLayoutManager() instanceof LinearLayoutManager);
        // Switching back stores 0 under "SWITCH_VIEW".
        assertEquals(0, (int) AppPreferenceManager.getInteger("SWITCH_VIEW"));
    }

    static String shared(Activity activity) {
        // Sharing starts a chooser; the note text is the EXTRA_TEXT of the Intent wrapped in the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void deleteDuplicateAndShareNotes() {
        Memo a = note("a", 1L);
        note("b", 2L);
        note("c", 3L);
        // Note a gets a tag and an alarm so the test can check that the tag does not follow it
        // into its duplicate and the alarm does not outlive its deletion.
        join(a, tag("Work"));
        MemoAlarm alarm = new MemoAlarm();
        alarm.setMemoId(a.getId());
        SugarRecord.save(alarm);
        MainActivity main = start(MainActivity.class);

        // The list reads c, b, a, so row 2 is a; each shared note is written as "Note:" and a line
        // break before its text.
        rowMenu(main, 2, R.id.action_memo_share);
        assertTrue(shared(main).contains("Note:\na"));
        // Long-pressing c and tapping b selects them; the toolbar share then carries only those
        // two notes.
        select(main, 0, 1);
        toolbar(main, R.id.action_share);
        String text = shared(main);
        assertTrue(text.contains("Note:\nc") && text.contains("Note:\nb") && !text.contains("Note:\na"));
        toolbar(main, R.id.action_clear);

        rowMenu(main, 2, R.id.action_memo_duplicate_note);
        // A fresh database gives the three notes ids 1 to 3, so the only row above 3 is the copy.
        Memo copy = Memo.find(Memo.class, "ID > 3").get(0);
        // The copy is dated today in "dd MMM yyyy" form instead of keeping the original's "1 Jan
        // 2024".
        assertEquals(new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date()), copy.getDate());
        // Tag links are not copied to the duplicate.
        assertEquals(0, MemoTagJoin.count(MemoTagJoin.class, "MEMO_ID = " + copy.getId(), null));
        // The copy goes to the top: a, c, b, a.
        assertEquals(List.of("a", "c", "b", "a"), texts(main));

        // Rows 1 and 2 are now c and b; they are deleted once the dialog is confirmed, leaving the
        // copy and the original a.
        select(main, 1, 2);
        toolbar(main, R.id.action_delete);
        dialog(-1);
        // Row 1 is now the original a, deleted from its row menu; its alarm goes with it, as the
        // final count shows.
        rowMenu(main, 1, R.id.action_memo_delete);
        dialog(-1);
        assertEquals(List.of("a"), texts(main));
        assertEquals(1, Memo.count(Memo.class));
        assertEquals(0, SugarRecord.count(MemoAlarm.class));
    }

    @Test
    public void drawerAndToolbarMenusHoldTheHandledItems() {
        MainActivity main = start(MainActivity.class);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ShadowLooper.idleMainLooper();
        Menu nav = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Every listed drawer item must start an activity with an explicit component.
        for (int id : new int[]{R.id.nav_archive, R.id.nav_settings, R.id.nav_starred, R.id.nav_import_export, R.id.nav_reminder,
                R.id.nav_label, R.id.nav_secure, R.id.nav_sync, R.id.nav_remove_ads, R.id.nav_ai, R.id.nav_ai_sub}) {
            nav.performIdentifierAction(id, 0);
            assertNotNull(shadowOf(main).getNextStartedActivity().getComponent());
        }
        // Sharing the app starts a chooser instead of a named screen.
        nav.performIdentifierAction(R.id.nav_share_app, 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        assertNotNull(nav.findItem(R.id.nav_gdpr_consent));

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The view switch must be the fifth toolbar item, at index 4.
        assertEquals(R.id.switch_view, menu.getItem(4).getItemId());
        for (int id : new int[]{R.id.action_search, R.id.action_sort, R.id.action_filter, R.id.action_create, R.id.action_share,
                R.id.action_delete, R.id.action_clear, R.id.action_secure, R.id.action_archive, R.id.action_star,
                R.id.action_tag, R.id.action_duplicate}) {
            assertNotNull(menu.findItem(id));
        }
    }
}
