/*
 * Shared setup for the editor tests. open(Long) adds the DATA extra only when an id is given, then
 * hands off to open(Intent). So a new note and an existing note both go through setup and a
 * main-looper drain before the controller is returned. The note id that note returns is what
 * open(Long) expects.
 */
package com.ralvatec.newmemo;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.orm.SugarRecord;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.model.Memo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: stores a note; opens the note editor (new note, or the note with this id), its pages and toolbar. */
public class Editor {
    public static long note(String text, int color) {
        Memo memo = new Memo();
        memo.setMemoText(text);
        memo.setMemoTitle("");
        memo.setColor(color);
        memo.setUpdateTime(1L);
        // SugarRecord.save returns the new row's id, which callers pass back to open.
        return SugarRecord.save(memo);
    }

    public static ActivityController<CreateUpdateNoteActivity> open(Long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateUpdateNoteActivity.class);
        // A null id leaves DATA out, so the editor opens empty as a new note.
        return open(id == null ? intent : intent.putExtra("DATA", id));
    }

    public static ActivityController<CreateUpdateNoteActivity> open(Intent intent) {
        ActivityController<CreateUpdateNoteActivity> c = Robolectric.buildActivity(CreateUpdateNoteActivity.class, intent).setup();
        // Drains work posted during setup so the editor's fields and pages are filled before the
        // caller reads them.
        ShadowLooper.idleMainLooper();
        return c;
    }

    public static View page(CreateUpdateNoteActivity a, int index) {
        // Index follows the fragment manager's own order; an index past its size throws.
        return a.getSupportFragmentManager().getFragments().get(index).getView();
    }

    /**
     * Runs the toolbar item as if tapped, with flags 0, without needing a visible menu or touch
     * input.
     */
    public static void menu(CreateUpdateNoteActivity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }
}
