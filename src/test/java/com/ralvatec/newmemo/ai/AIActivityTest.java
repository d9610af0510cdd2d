/*
 * Opens AIActivity from the main navigation with four saved AI replies and works through its list.
 * It shows the newest first, shares and deletes a single row from its popup menu, multi-selects
 * rows to share or delete them, and opens a reply in the note editor. Rows are reached through
 * row(), which idles so holders are bound, and popup items are clicked with
 * AiAssistantTest.popupItem. The adapter is kept and read again after each delete, so it must
 * reflect the database without being rebuilt.
 */
package com.ralvatec.newmemo.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.orm.SugarRecord;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.activity.MainActivity;
import com.ralvatec.newmemo.activity.Screens;
import com.ralvatec.newmemo.fragment.AiAssistantTest;
import com.ralvatec.newmemo.model.AIMessage;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AIActivityTest {
    @Test
    public void historyListsNewestFirstSharesDeletesAndOpensReplyAsNote() {
        // The replies are saved in order, so "Fourth" is the newest and must appear at position 0.
        for (String text : new String[]{"First", "Second", "Third", "Fourth"}) {
            AIMessage message = new AIMessage();
            message.setMessage(text);
            message.setDate("16 Dec 2026");
            message.setTime("10:00 am");
            SugarRecord.save(message);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_ai));
        AIActivity activity = Robolectric.buildActivity(AIActivity.class, Shadows.shadowOf(main).getNextStartedActivity())
                .setup().visible().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        AIMessageAdapter adapter = (AIMessageAdapter) list.getAdapter();
        assertEquals("Fourth", adapter.getItem(0).getMessage());
        assertEquals("First", adapter.getItem(3).getMessage());

        rowMenu(list, 0, R.id.action_memo_share);
        assertTrue(sharedText(activity).contains("Note:\nFourth"));
        // After the delete is confirmed, three replies remain and "Third" moves to the top.
        rowMenu(list, 0, R.id.action_memo_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(3, SugarRecord.count(AIMessage.class));
        assertEquals("Third", adapter.getItem(0).getMessage());

        // The dark theme is stored before rows are selected, so rows rebound during selection use
        // dark colours.
        AppPreferenceManager.setString(Constant.APP_THEME, Constant.D_THEME);
        // The long click starts selection on "Third", the click adds "Second", and row 2, "First",
        // stays unselected.
        row(list, 0).performLongClick();
        row(list, 1).performClick();
        // In dark mode an unselected row keeps its dark background under its white text.
        assertEquals(activity.getColor(R.color.colorPrimary), ((ColorDrawable) Screens.row(list, 2).getBackground()).getColor());
        // The light theme is stored again, so later rows are coloured as normal.
        AppPreferenceManager.setString(Constant.APP_THEME, Constant.L_THEME);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_share));
        String shared = sharedText(activity);
        // The share contains only the two selected replies, each prefixed with "Note:" and a
        // newline.
        assertTrue(shared, shared.contains("Note:\nThird") && shared.contains("Note:\nSecond") && !shared.contains("First"));
        activity.onOptionsItemSelected(menu.findItem(R.id.action_delete));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Deleting the two selected replies leaves one row in both the database and the adapter.
        assertEquals(1, SugarRecord.count(AIMessage.class));
        assertEquals(1, adapter.getItemCount());

        // Editing closes AIActivity and opens the editor with the reply text as a new, unsaved
        // memo.
        rowMenu(list, 0, R.id.action_memo_edit);
        Intent edit = Shadows.shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        CreateUpdateNoteActivity note = Robolectric.buildActivity(CreateUpdateNoteActivity.class, edit).setup().get();
        assertEquals("First", ((EditText) note.findViewById(R.id.memotext)).getText().toString());
        assertTrue(CreateUpdateNoteActivity.memoImpl.isNewMemo());
    }

    private static View row(RecyclerView list, int position) {
        // Idling first ensures the holder for the position is bound; otherwise
        // findViewHolderForAdapterPosition could return null.
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void rowMenu(RecyclerView list, int position, int item) {
        row(list, position).findViewById(R.id.options).performClick();
        // The menu is shown in a popup window, so its items are found and clicked through the
        // shared helper.
        AiAssistantTest.popupItem(item, true);
        ShadowLooper.idleMainLooper();
    }

    private static String sharedText(AIActivity activity) {
        // Sharing starts a chooser, and the text sent is inside the chooser's wrapped
        // EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }
}
