/*
 * Runs the note editor's create, edit, share and star paths through the Editor helpers. Each test
 * pauses the controller before reading the database. Each then checks the stored Memo fields, and
 * where relevant the next activity started.
 */
package com.ralvatec.newmemo.activity;

import static com.ralvatec.newmemo.Editor.menu;
import static com.ralvatec.newmemo.Editor.note;
import static com.ralvatec.newmemo.Editor.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.orm.SugarRecord;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.model.Memo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CreateUpdateNoteActivityTest {

    private static EditText text(CreateUpdateNoteActivity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void addButtonCreatesANoteAndAnOpenedNoteIsEdited() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.create).performClick();
        // Opens the editor with the exact intent the add button started.
        ActivityController<CreateUpdateNoteActivity> c = open(shadowOf(main).getNextStartedActivity());
        text(c.get(), R.id.memoEditTexttitle).setText("Shop");
        // The surrounding spaces are trimmed on save, and a new note gets color 1.
        text(c.get(), R.id.memotext).setText("  milk  ");
        menu(c.get(), R.id.action_save);
        assertTrue(c.get().isFinishing());
        // The database is read only after pause, as every check in these tests does.
        c.pause();
        Memo memo = SugarRecord.first(Memo.class);
        assertEquals("Shop", memo.getMemoTitle());
        assertEquals("milk", memo.getMemoText());
        assertEquals(1, memo.getColor());

        c = open(memo.getId());
        assertEquals("Shop", text(c.get(), R.id.memoEditTexttitle).getText().toString());
        text(c.get(), R.id.memotext).append(", eggs");
        // The up button also saves; the count stays 1, so the note is updated, not duplicated.
        shadowOf(c.get()).clickMenuItem(android.R.id.home);
        assertTrue(c.get().isFinishing());
        c.pause();
        assertEquals(1, SugarRecord.count(Memo.class));
        assertEquals("milk, eggs", SugarRecord.first(Memo.class).getMemoText());
    }

    @Test
    public void sharedTextBecomesANoteAndOpensTheList() {
        ActivityController<CreateUpdateNoteActivity> c = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "shared words").setClass(RuntimeEnvironment.getApplication(), CreateUpdateNoteActivity.class));
        // Shared text arrives as the note body.
        assertEquals("shared words", text(c.get(), R.id.memotext).getText().toString());
        c.get().onBackPressed();
        c.pause();
        assertEquals("shared words", SugarRecord.first(Memo.class).getMemoText());
        // Leaving a shared note starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void starInTheEditorStarsAnExistingNote() {
        ActivityController<CreateUpdateNoteActivity> c = open((Long) null);
        // The star item is hidden while the note is new.
        assertFalse(((Toolbar) c.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_pin).isVisible());
        long id = note("a", 1);
        c = open(id);
        // The star toggled here is kept by the following save.
        menu(c.get(), R.id.action_pin);
        menu(c.get(), R.id.action_save);
        c.pause();
        assertTrue(SugarRecord.findById(Memo.class, id).isStarred());
    }
}
