/*
 * Lists saved reminders (MemoAlarm rows) by descending ID and lets the user open one for editing,
 * select several for deletion, or open AllMemoListActivity to create one. On creation, reminders
 * whose time has passed are deleted from the database before display. Selection runs through the
 * adapter's choice mode: a long press starts it, taps toggle items, and showToolBarIcons swaps the
 * create icon for delete and clear while anything is selected. ReminderMemoSettingsActivity sets
 * Constant.IS_REMINDER_REFRESH_REQUIRED after a change, and onResume reloads the list once when it
 * sees that flag.
 */
package com.ralvatec.newmemo.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.adapter.GenericRecyclerView;
import com.ralvatec.newmemo.adapter.MemoAlarmAdapter;
import com.ralvatec.newmemo.model.MemoAlarm;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Constant;
import com.ralvatec.newmemo.util.Utils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReminderActivity extends BaseActivity implements GenericRecyclerView.OnViewHolderClick {

    private RecyclerView recyclerView;
    private MemoAlarmAdapter adapter;
    private Menu menu;
    /**
     * Starts empty, but onCreate and onResume replace it with fresh query results.
     */
    private List<MemoAlarm> memoAlarmList = new ArrayList<>();
    /**
     * Snapshot used only for iterating during the past-due sweep, so memoAlarmList can shrink
     * inside the loop.
     */
    private final List<MemoAlarm> tempMemoAlarmList = new ArrayList<>();
    private LinearLayout nomemolayout;
    /**
     * Registered in onCreate; launching it on Android 13 and later asks for the notification
     * permission and, if granted, continues to AllMemoListActivity.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_bar_home);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.screen_reminder));
        }

        recyclerView = findViewById(R.id.recycler_view);
        nomemolayout = findViewById(R.id.nomemolayout);

        // The create button appears only when the PLUS_SWITCH preference is on; the toolbar create
        // action does the same work either way.
        findViewById(R.id.create).setVisibility(AppPreferenceManager.getPlusSwitch("PLUS_SWITCH") ? View.VISIBLE : View.GONE);

        findViewById(R.id.create).setOnClickListener(v -> {
            // From Android 13 (TIRAMISU) notifications need a runtime permission, so creation goes
            // through checkNotificationPermission; older versions go straight to the memo list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                checkNotificationPermission();
            } else {
                startActivity(new Intent(ReminderActivity.this, AllMemoListActivity.class));
            }
        });

        adapter = new MemoAlarmAdapter(ReminderActivity.this, this, this);

        // Descending ID puts the most recently inserted reminders first.
        memoAlarmList = SugarRecord.listAll(MemoAlarm.class, "ID DESC");

        // Iterating over this copy avoids a ConcurrentModificationException when
        // memoAlarmList.remove runs inside the for-each loop.
        tempMemoAlarmList.addAll(memoAlarmList);

        Date date = new Date();

        // Drop reminders whose time has already passed
        for (MemoAlarm memoAlarm : tempMemoAlarmList) {
            // Date.compareTo returns -1, 0 or 1, so < 1 means at or before now: an alarm set for
            // the current millisecond counts as past, and one set a minute ago gives -1 and is
            // removed from both the database and the list.
            if (memoAlarm.getDate().compareTo(date) < 1) {
                SugarRecord.delete(memoAlarm);
                memoAlarmList.remove(memoAlarm);
            }
        }

        // The adapter gets the filtered list, so past-due rows never appear.
        adapter.setList(memoAlarmList);

        checkLayout(memoAlarmList.size());
        recyclerView.setAdapter(adapter);

        adManagement(findViewById(R.id.adView));

        // registerForActivityResult must be called before the activity is started, which is why it
        // sits in onCreate rather than in checkNotificationPermission.
        requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    if (isGranted) {
                        startActivity(new Intent(ReminderActivity.this, AllMemoListActivity.class));
                    } else {
                        // On denial a long snackbar offers a settings action that opens this app's
                        // system details page, where the permission can be granted by hand.
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_notification_permission), Snackbar.LENGTH_LONG)
                                .setAction(getString(R.string.home_settings), view -> {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                })
                                .show();
                    }
                });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Any selection still active on return is dropped, restoring the create icon and leaving
        // choice mode.
        if (adapter != null && adapter.getSelectedItems() != null && adapter.getSelectedItemCount() > 0) {
            showToolBarIcons(true);
            adapter.clearSelectedState();
        }

        // The flag is cleared before reloading so one change causes one reload.
        if (Constant.IS_REMINDER_REFRESH_REQUIRED) {
            Constant.IS_REMINDER_REFRESH_REQUIRED = false;
            memoAlarmList = SugarRecord.listAll(MemoAlarm.class, "ID DESC");
            adapter.clearList();
            adapter.refreshList(memoAlarmList);
            checkLayout(memoAlarmList.size());
        }
    }

    @Override
    public void onClick(View view, int position) {
        // In choice mode a tap toggles the item; when the count drops to 0, showToolBarIcons(true)
        // ends choice mode. Otherwise the tapped alarm goes out as the memoalarm extra, which
        // ReminderMemoSettingsActivity reads back as Serializable to edit that reminder.
        if (adapter.getIsInChoiceMode()) {
            MemoAlarm memoAlarm = adapter.getItem(position);
            adapter.switchSelectedState(memoAlarm, position);
            showToolBarIcons(adapter.getSelectedItemCount() <= 0);
        } else {
            MemoAlarm memoAlarm = adapter.getItem(position);
            startActivity(new Intent(ReminderActivity.this, ReminderMemoSettingsActivity.class)
                    .putExtra("memoalarm", memoAlarm));
        }
    }

    @Override
    public boolean onLongClick(View view, int position) {
        // Starts choice mode only if it is off, then toggles the pressed item as a tap would;
        // returning true reports the press as handled.
        if (!adapter.getIsInChoiceMode()) {
            adapter.beginChoiceMode();
        }
        MemoAlarm memoAlarm = adapter.getItem(position);
        adapter.switchSelectedState(memoAlarm, position);
        showToolBarIcons(adapter.getSelectedItemCount() <= 0);
        return true;
    }

    /**
     * Shows the list when size > 0 and the empty-state layout otherwise; both views are set each
     * time so only one is visible.
     */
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
        // showToolBarIcons dereferences this field, so it must not run before the menu has been
        // prepared.
        this.menu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reminder_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every branch falls through to the super call after the switch.
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            // Same permission gate as the floating create button.
            case R.id.action_create:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    checkNotificationPermission();
                } else {
                    startActivity(new Intent(ReminderActivity.this, AllMemoListActivity.class));
                }
                break;
            case R.id.action_delete:
                // The dialog text includes the selected count; nothing changes unless the positive
                // button is pressed.
                new MaterialDialog.Builder(this)
                        .titleColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                        .contentColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                        .limitIconToDefaultSize()
                        .content(getString(R.string.delete_multiple_alarms, String.valueOf(adapter.getSelectedItemCount())))
                        .positiveText(getString(R.string.delete_note_yes))
                        .negativeText(getString(R.string.delete_note_no))
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .onPositive((dialog, which) -> {
                            // Scheduled alarms are cancelled before their rows are deleted, and
                            // the selection is cleared only after deleteInTx has used it.
                            for (MemoAlarm memoAlarm : adapter.getSelectedItems()) {
                                Utils.setAlarm(false, memoAlarm);
                            }

                            SugarRecord.deleteInTx(adapter.getSelectedItems());
                            adapter.clearSelectedState();
                            showToolBarIcons(true);
                            // The list is reloaded from the database, and checkLayout then uses
                            // the adapter's count to show the placeholder if nothing is left.
                            adapter.refreshList(SugarRecord.listAll(MemoAlarm.class, "ID DESC"));
                            checkLayout(adapter.getItemCount());
                        })
                        .show();
                break;
            case R.id.action_clear:
                // Drops the selection without deleting anything.
                adapter.clearSelectedState();
                showToolBarIcons(true);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the memo list at once if POST_NOTIFICATIONS is already granted; otherwise asks through
     * the launcher, whose callback opens it on approval.
     */
    private void checkNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(ReminderActivity.this, AllMemoListActivity.class));
        } else {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    @Override
    public void onBackPressed() {
        // With a selection active, back only leaves choice mode; a second back then closes the
        // screen.
        if (adapter != null && adapter.getSelectedItems() != null && adapter.getSelectedItemCount() > 0) {
            showToolBarIcons(true);
            adapter.clearSelectedState();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * true restores the normal toolbar (create shown, delete and clear hidden), turns choice mode
     * off and redraws every row; false shows delete and clear and hides create while items are
     * selected.
     */
    private void showToolBarIcons(boolean show) {

        if (show) {
            MenuItem actionDelete = menu.findItem(R.id.action_delete);
            actionDelete.setVisible(false);
            MenuItem actionClear = menu.findItem(R.id.action_clear);
            actionClear.setVisible(false);
            MenuItem actionCreate = menu.findItem(R.id.action_create);
            actionCreate.setVisible(true);
            adapter.setIsInChoiceMode(false);
            adapter.notifyDataSetChanged();
        } else {
            MenuItem actionDelete = menu.findItem(R.id.action_delete);
            actionDelete.setVisible(true);
            MenuItem actionClear = menu.findItem(R.id.action_clear);
            actionClear.setVisible(true);
            MenuItem actionCreate = menu.findItem(R.id.action_create);
            actionCreate.setVisible(false);
        }
    }
}
