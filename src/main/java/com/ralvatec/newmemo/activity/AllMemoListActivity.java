/*
 * Fills a vertical list with the memos from Utils.getNotes. A tap opens the reminder settings
 * screen for that memo's id through an activity-result launcher. The picker closes when that
 * screen reports RESULT_OK or when the toolbar home button is pressed; any other result leaves it
 * open so another memo can be picked.
 */
package com.ralvatec.newmemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.adapter.GenericRecyclerView;
import com.ralvatec.newmemo.adapter.MemoAdapter;
import com.ralvatec.newmemo.util.Utils;

/**
 * Lists the non-archived, non-secure memos to pick one for a new reminder.
 */
public class AllMemoListActivity extends BaseActivity implements GenericRecyclerView.OnViewHolderClick {

    private MemoAdapter adapter;
    private ActivityResultLauncher<Intent> reminderLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_memo_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.screen_select_memo));
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        adapter = new MemoAdapter(this, this, true, null);
        adapter.disableOptionMenu();
        adapter.setList(Utils.getNotes());
        recyclerView.setAdapter(adapter);

        // Once a reminder is saved this picker is no longer needed.
        reminderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                finish();
            }
        });

        adManagement((FrameLayout) findViewById(R.id.adView));
    }

    @Override
    public void onClick(View view, int position) {
        // The position comes from GenericRecyclerView, which drops clicks that have no adapter
        // position, so getItem receives a valid index.
        long memoId = adapter.getItem(position).getId();
        reminderLauncher.launch(new Intent(AllMemoListActivity.this, ReminderMemoSettingsActivity.class)
                .putExtra("memoid", memoId));
    }

    @Override
    public boolean onLongClick(View view, int position) {
        // Returning false leaves the long press unconsumed, since this picker has no long-press
        // action.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishes instead of navigating to a parent, which returns to whichever screen opened
            // the picker.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
