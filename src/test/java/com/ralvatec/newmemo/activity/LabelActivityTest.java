/*
 * Checks tag handling on the labels screen: creating, renaming and deleting tags through input
 * dialogs. It then assigns tags from the home list and lists notes by tag on
 * LabelFilteredActivity. Row positions depend on the steps before them, and a Default tag exists
 * before any is created.
 */
package com.ralvatec.newmemo.activity;

import static com.ralvatec.newmemo.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.model.Tag;
import com.ralvatec.newmemo.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LabelActivityTest {

    /**
     * Fills the latest dialog's input, presses its positive button and drains the looper so the
     * change is applied before the next step.
     */
    static void input(String text) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Tag names in stored order, read straight from the database.
     */
    static List<String> tags() {
        List<String> names = new ArrayList<>();
        for (Tag tag : Tag.listAll(Tag.class)) names.add(tag.getTagName());
        return names;
    }

    @Test
    public void createRenameAndDeleteTagsWithoutDuplicatesInAnyCase() {
        LabelActivity labels = start(LabelActivity.class);
        RecyclerView rows = labels.findViewById(R.id.tagRecyclerView);
        labels.findViewById(R.id.createLabel).performClick();
        input("Work");
        labels.findViewById(R.id.createLabel).performClick();
        // Refused as a duplicate of Work regardless of case.
        input("WORK");
        toolbar(labels, R.id.action_create);
        input("Home");
        // Default already exists; the toolbar create action gives the same dialog as the button.
        assertEquals(List.of("Default", "Work", "Home"), tags());

        // Home, at row 2, becomes Car.
        row(rows, 2).findViewById(R.id.editTag).performClick();
        input("Car");
        row(rows, 1).findViewById(R.id.editTag).performClick();
        // Renaming Work to car is refused because Car already exists; row 1, still Work, is then
        // deleted.
        input("car");
        row(rows, 1).findViewById(R.id.deleteTag).performClick();
        dialog(-1);
        labels.findViewById(R.id.createLabel).performClick();
        // Accepted because Work was deleted.
        input("work");
        assertEquals(List.of("Default", "Car", "work"), tags());
        assertEquals(3, rows.getAdapter().getItemCount());
    }

    @Test
    public void assignTagsThenListNotesByTag() {
        // The first entry of the tag list is used below as the filter for notes without a tag.
        Tag none = Utils.getTagList().get(0);
        tag("Work");
        note("a", 1L);
        note("b", 2L);
        note("c", 3L);
        MainActivity main = start(MainActivity.class);
        // Row 2 is a; choice 0 of the tag dialog is picked and confirmed. b, at row 1, gets the
        // same tag through selection.
        rowMenu(main, 2, R.id.action_memo_assign_tag);
        dialog(0);
        dialog(-1);
        select(main, 1);
        toolbar(main, R.id.action_tag);
        dialog(0);
        dialog(-1);
        // b is archived, yet it still appears under the tag below.
        rowMenu(main, 1, R.id.action_move_to_archives);

        LabelActivity labels = start(LabelActivity.class);
        row(labels.findViewById(R.id.tagRecyclerView), 1).performClick();
        LabelFilteredActivity work = Robolectric.buildActivity(LabelFilteredActivity.class, shadowOf(labels).getNextStartedActivity()).setup().get();
        assertEquals(List.of("b", "a"), texts(work));
        // The row's inner layout is hidden until the toolbar switch is turned on.
        assertEquals(View.GONE, row(list(work), 0).findViewById(R.id.memo_item_parent_layout).getVisibility());
        ((SwitchCompat) work.findViewById(R.id.toolbarSwitch)).setChecked(true);
        assertEquals(View.VISIBLE, row(list(work), 0).findViewById(R.id.memo_item_parent_layout).getVisibility());
        // a, at row 1, is deleted after confirming.
        rowMenu(work, 1, R.id.action_memo_delete);
        dialog(-1);
        assertEquals(List.of("b"), texts(work));
        List<RecyclerView.OnScrollListener> scroll = ReflectionHelpers.getField(list(work), "mScrollListeners");
        // A scroll with dy -10 hides the add button.
        scroll.get(0).onScrolled(list(work), 0, -10);
        assertEquals(View.GONE, work.findViewById(R.id.create).getVisibility());

        Intent untagged = new Intent(labels, LabelFilteredActivity.class).putExtra("tag", none);
        // Filtering by the first tag lists only c, the one note never tagged.
        assertEquals(List.of("c"), texts(Robolectric.buildActivity(LabelFilteredActivity.class, untagged).setup().get()));
    }
}
