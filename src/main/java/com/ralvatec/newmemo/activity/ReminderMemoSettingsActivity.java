/*
 * Edits the reminder for one memo: it shows the memo's title and text, lets the user pick a future
 * date and time, and saves, reschedules or deletes the MemoAlarm. It opens either with a
 * serialized MemoAlarm under memoalarm, to edit that reminder, or with a memoid long, to create a
 * new one. The picker stores its choice in reminderDate, which the set button checks and persists;
 * delete and save both call Utils.setAlarm and raise Constant.IS_REMINDER_REFRESH_REQUIRED so
 * ReminderActivity reloads. On Android 12 and later each resume checks exact-alarm permission and
 * closes the screen if the user cancels the prompt.
 */
package com.ralvatec.newmemo.activity;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoAlarm;
import com.ralvatec.newmemo.util.Constant;
import com.ralvatec.newmemo.util.Utils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.orm.SugarRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReminderMemoSettingsActivity extends BaseActivity {
    /**
     * Tag under which the picker dialog is shown and later found again in the fragment manager.
     */
    private static final String TAG_DATETIME_FRAGMENT = "TAG_DATETIME_FRAGMENT";
    private SwitchDateTimeDialogFragment dateTimeFragment;
    /**
     * Null until an existing alarm is loaded or a date is picked; the set button refuses to save
     * while it is null.
     */
    private Date reminderDate;
    private Memo memo;
    private MemoAlarm activeMemoAlarm;
    private TextView alarmText;
    /**
     * 12-hour display with day, short month, year and AM/PM marker, matching the picker's 12-hour
     * mode and following the device locale.
     */
    final SimpleDateFormat myDateFormat = new SimpleDateFormat("d MMM yyyy hh:mm a",
            Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reminder_memo_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.screen_reminder_settings));
        }

        // An alarm extra takes precedence over memoid, and the memo is then looked up by the
        // alarm's memo id. memo is used without a null check below, so the id given must match a
        // stored memo.
        if (getIntent().getExtras() != null && getIntent().getSerializableExtra("memoalarm") != null) {
            activeMemoAlarm = (MemoAlarm) getIntent().getSerializableExtra("memoalarm");
            memo = SugarRecord.findById(Memo.class, activeMemoAlarm.getMemoId());
        } else {
            long memoid = getIntent().getLongExtra("memoid", 0);
            memo = SugarRecord.findById(Memo.class, memoid);
        }

        alarmText = findViewById(R.id.alarmText);

        // With an existing alarm the screen starts in the set state: its date is shown and
        // preloaded into reminderDate, and the delete button becomes visible.
        if (activeMemoAlarm != null) {
            findViewById(R.id.newReminderButtonLayout).setVisibility(View.GONE);
            findViewById(R.id.existingReminderButtonLayout).setVisibility(View.VISIBLE);
            alarmText.setText(myDateFormat.format(activeMemoAlarm.getDate()));
            findViewById(R.id.deleteReminder).setVisibility(View.VISIBLE);
            reminderDate = activeMemoAlarm.getDate();
        }

        if (!TextUtils.isEmpty(memo.getMemoTitle())) {
            findViewById(R.id.memo_title).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.memo_title)).setText(memo.getMemoTitle());
        }

        ((ExpandableTextView) findViewById(R.id.memo_text)).setText(memo.getMemoText());


        // Reuse the dialog if it already exists
        dateTimeFragment = (SwitchDateTimeDialogFragment) getSupportFragmentManager().findFragmentByTag(
                TAG_DATETIME_FRAGMENT);
        if (dateTimeFragment == null) {
            dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                    getString(R.string.label_datetime_dialog),
                    getString(android.R.string.ok),
                    getString(android.R.string.cancel)
            );
        }

        // 12-hour mode, in line with the hh:mm a pattern of myDateFormat.
        dateTimeFragment.set24HoursMode(false);

        // Any failure setting the header format is ignored, leaving the picker's default.
        try {
            dateTimeFragment.setSimpleDateMonthAndDayFormat(new SimpleDateFormat("MMMM dd",
                    Locale.getDefault()));
        } catch (Exception ignored) {
        }

        // Set on every onCreate so a dialog restored after rotation reports to this instance. A
        // confirmed date only updates the screen and reminderDate; nothing is saved until the set
        // button is pressed, and cancel changes nothing.
        dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Date date) {
                findViewById(R.id.newReminderButtonLayout).setVisibility(View.GONE);
                findViewById(R.id.existingReminderButtonLayout).setVisibility(View.VISIBLE);
                alarmText.setText(myDateFormat.format(date));
                reminderDate = date;

            }

            @Override
            public void onNegativeButtonClick(Date date) {
            }
        });

        adManagement(findViewById(R.id.adView));
    }

    /**
     * Each opening resets the minimum and default to now, so past times cannot be picked; time can
     * still pass before saving, which the set branch checks again.
     */
    public void showPickerButton(View view) {
        dateTimeFragment.startAtCalendarView();
        Date date = new Date();
        dateTimeFragment.setMinimumDateTime(date);
        dateTimeFragment.setDefaultDateTime(date);
        dateTimeFragment.show(getSupportFragmentManager(), TAG_DATETIME_FRAGMENT);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Handles the delete and set buttons; any other view id does nothing.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            // The delete button is made visible only when activeMemoAlarm is set, which the dialog
            // relies on for its text and the deletion. Confirming cancels the scheduled alarm,
            // removes the row and flags ReminderActivity to reload before closing.
            case R.id.deleteReminder:
                new MaterialDialog.Builder(this)
                        .titleColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                        .contentColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                        .limitIconToDefaultSize()
                        .title(getString(R.string.dialog_title_reminder_delete))
                        .content(activeMemoAlarm.getMemoText())
                        .positiveText(getString(R.string.delete_button))
                        .negativeText(getString(R.string.cancel_button))
                        .onPositive((dialog, which) -> {
                            Utils.setAlarm(false, activeMemoAlarm);
                            SugarRecord.delete(activeMemoAlarm);
                            Constant.IS_REMINDER_REFRESH_REQUIRED = true;
                            finish();
                        })
                        .show();
                break;
            case R.id.setReminder:
                // Rejects a missing date first, then one not strictly in the future: compareTo < 1
                // means at or before now, so a time picked for a minute that has since passed is
                // refused.
                if (reminderDate == null) {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_date_time), Snackbar.LENGTH_LONG).show();
                } else if (reminderDate.compareTo(new Date()) < 1) {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_date_time_future), Snackbar.LENGTH_LONG).show();
                } else {
                    // Reusing the edited alarm means the existing record is saved again rather
                    // than a fresh object; title and text are copied from the memo as it is now.
                    MemoAlarm memoAlarm = activeMemoAlarm != null ? activeMemoAlarm : new MemoAlarm();
                    memoAlarm.setMemoId(memo.getId());
                    memoAlarm.setAlarmSet(true);
                    memoAlarm.setMemoText(memo.getMemoText());
                    memoAlarm.setMemoTitle(memo.getMemoTitle());
                    memoAlarm.setDate(reminderDate);
                    // Saved before scheduling, and the refresh flag is raised so ReminderActivity
                    // reloads on resume.
                    SugarRecord.save(memoAlarm);
                    Utils.setAlarm(true, memoAlarm);
                    Constant.IS_REMINDER_REFRESH_REQUIRED = true;
                    // RESULT_OK tells a caller that started this screen for a result that a
                    // reminder was set. The toast still appears after finish, since finish only
                    // schedules the activity's end.
                    setResult(RESULT_OK);
                    finish();
                    Toast.makeText(this, getString(R.string.toast_active_reminder), Toast.LENGTH_LONG).show();
                }
                break;


        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // From Android 12 (S) exact alarms need a special permission; the check runs on every
        // resume, so returning from settings without granting shows the dialog again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = getSystemService(AlarmManager.class);
            if (!alarmManager.canScheduleExactAlarms()) {
                // The dialog cannot be cancelled by back or an outside tap; OK opens the system
                // screen for this permission and Cancel closes the reminder screen.
                new MaterialDialog.Builder(this)
                        .titleColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                        .contentColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                        .cancelable(false)
                        .title(getText(R.string.dialog_alarm_permission_title))
                        .content(getText(R.string.dialog_alarm_permission_message))
                        .positiveText(getString(R.string.ok_button))
                        .onPositive((dialog, which) -> startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)))
                        .negativeText(getText(R.string.cancel_button))
                        .onNegative((dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        })
                        .show();
            }
        }
    }
}
