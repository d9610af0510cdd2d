/*
 * Shows the stored AI messages newest-ID first, with a multi-select mode in which delete, clear
 * and share toolbar actions appear. Records are loaded once through SugarRecord and handed to
 * AIMessageAdapter, which owns the choice-mode flag and the selection. The activity reacts to
 * clicks by toggling that selection, and then uses showToolBarIcons to show or hide the actions.
 * It also uses checkLayout to swap between the list and the empty-state layout. showToolBarIcons
 * relies on the menu captured in onPrepareOptionsMenu, and both back and resume leave selection
 * mode while anything is selected.
 */
package com.ralvatec.newmemo.ai;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.BaseActivity;
import com.ralvatec.newmemo.adapter.GenericRecyclerView;
import com.ralvatec.newmemo.model.AIMessage;
import com.ralvatec.newmemo.util.Utils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.orm.SugarRecord;

import java.util.List;

public class AIActivity extends BaseActivity implements GenericRecyclerView.OnViewHolderClick {

    private List<AIMessage> aiMessageList;
    private RecyclerView recyclerView;
    private AIMessageAdapter adapter;
    private Menu menu;
    private LinearLayout nomemolayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.screen_ai));
        }


        FrameLayout adMobFrameLayout = findViewById(R.id.adView);
        adManagement(adMobFrameLayout);

        recyclerView = findViewById(R.id.recycler_view);
        nomemolayout = findViewById(R.id.nomemolayout);
        // Lists every stored AIMessage, highest ID first. This same list object is given to the
        // adapter and is later trimmed after a bulk delete.
        aiMessageList = SugarRecord.listAll(AIMessage.class, "ID DESC");
        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The activity serves as the adapter's context, its click listener, and the host that
        // starts the edit screen from a row's popup.
        adapter = new AIMessageAdapter(this, this, this);
        adapter.setList(aiMessageList);
        // Decided before the adapter is attached, so an empty table shows the placeholder at once:
        // with 0 records the list is GONE and nomemolayout is VISIBLE.
        checkLayout(aiMessageList.size());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_delete:
                // The prompt includes the selection count; with 3 rows selected, "3" is passed
                // into the string.
                new MaterialDialog.Builder(this)
                        .titleColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                        .contentColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                        .limitIconToDefaultSize()
                        .content(getString(R.string.delete_multiple_ai_responses, String.valueOf(adapter.getSelectedItemCount())))
                        .positiveText(getString(R.string.delete_note_yes))
                        .negativeText(getString(R.string.delete_note_no))
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .onPositive((dialog, which) -> {
                            // The rows are deleted in one transaction, then the same objects are
                            // removed from the in-memory list. Both calls get a fresh copy of the
                            // selection, so clearing it must come after them, or they would
                            // receive an empty list.
                            SugarRecord.deleteInTx(adapter.getSelectedItems());
                            aiMessageList.removeAll(adapter.getSelectedItems());
                            adapter.clearSelectedState();
                            showToolBarIcons(true);
                            adapter.refreshList(aiMessageList);
                            // Uses the adapter's count after the refresh, so deleting every row
                            // switches to the empty layout.
                            checkLayout(adapter.getItemCount());
                        })
                        .show();
                break;
            case R.id.action_clear:
                adapter.clearSelectedState();
                showToolBarIcons(true);
                break;
            case R.id.action_share:
                Utils.shareAIResponses(adapter, this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows still selected when the activity resumes are dropped, and the toolbar returns to
        // its normal state.
        if (adapter != null && adapter.getSelectedItems() != null && adapter.getSelectedItemCount() > 0) {
            showToolBarIcons(true);
            adapter.clearSelectedState();
        }
    }

    @Override
    public void onClick(View view, int position) {
        // Outside choice mode a tap does nothing here; inside it, the tap toggles that row.
        if (adapter.getIsInChoiceMode()) {
            adapter.switchSelectedState(adapter.getItem(position), position);
            // The argument is true once the count reaches zero, so deselecting the last row hides
            // the actions and ends choice mode. For example, with one row selected, tapping it
            // gives a count of 0, so hide is true.
            showToolBarIcons(adapter.getSelectedItemCount() <= 0);
        }
    }

    @Override
    public boolean onLongClick(View view, int position) {
        // Choice mode, which starts with an empty selection, is begun only if it is not already
        // on. The pressed row is then toggled, so long-pressing an already selected row deselects
        // it.
        if (!adapter.getIsInChoiceMode()) {
            adapter.beginChoiceMode();
        }
        adapter.switchSelectedState(adapter.getItem(position), position);
        showToolBarIcons(adapter.getSelectedItemCount() <= 0);
        return true;
    }

    void checkLayout(int size) {
        if (size > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            nomemolayout.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            nomemolayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is kept so that showToolBarIcons can change item visibility later; that method
        // depends on this having run.
        this.menu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ai_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // The first back press only ends selection mode; the screen closes on a later press when
        // nothing is selected.
        if (adapter != null && adapter.getSelectedItems() != null && adapter.getSelectedItemCount() > 0) {
            showToolBarIcons(true);
            adapter.clearSelectedState();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hiding also ends choice mode and rebinds every row so that the options icons and normal
     * backgrounds return. Showing only reveals the three actions.
     */
    private void showToolBarIcons(boolean hide) {
        if (hide) {
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_clear).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(false);
            adapter.setIsInChoiceMode(false);
            adapter.notifyDataSetChanged();
        } else {
            menu.findItem(R.id.action_delete).setVisible(true);
            menu.findItem(R.id.action_clear).setVisible(true);
            menu.findItem(R.id.action_share).setVisible(true);
        }
    }
}
