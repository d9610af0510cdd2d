/*
 * Exercises reminders end to end: choosing a note, setting a date and time on the settings screen,
 * listing, editing and deleting reminders, and refusing bad input. Each check compares the
 * MemoAlarm rows in the database with the alarms on the shadowed AlarmManager. A change that saves
 * a row without scheduling it, or cancels an alarm but keeps its row, therefore fails. Each next
 * screen is built from the Intent the previous one started, which links the activities as the app
 * would.
 */
package com.ralvatec.newmemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.orm.SugarRecord;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoAlarm;
import com.ralvatec.newmemo.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderActivityTest {
    /**
     * One day in milliseconds, used to place reminders before and after now.
     */
    private static final long DAY = 86_400_000L;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's AlarmManager, where scheduled alarms and their PendingIntents
     * can be inspected.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void reminderIsPickedSetListedAndEdited() {
        Memo memo = memo();
        // Exact alarms are allowed and notifications granted, so unlike the last test no
        // permission dialog comes up.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<ReminderActivity> list = Robolectric.buildActivity(ReminderActivity.class).setup();
        // Create opens the note picker, built here from the Intent it started.
        list.get().findViewById(R.id.create).performClick();

        AllMemoListActivity pick = Robolectric.buildActivity(AllMemoListActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        row(pick, 0).performClick();
        // The picker starts the settings screen for a result, which is fed back to it below.
        Intent toSettings = shadowOf(pick).getNextStartedActivityForResult().intent;
        ReminderMemoSettingsActivity settings = Robolectric.buildActivity(ReminderMemoSettingsActivity.class, toSettings).setup().get();
        // One day ahead, so the chosen time lies in the future.
        Date chosen = pickDate(settings, 1);
        settings.findViewById(R.id.setReminder).performClick();

        List<MemoAlarm> rows = SugarRecord.listAll(MemoAlarm.class);
        assertEquals(1, rows.size());
        assertEquals(memo.getId(), rows.get(0).getMemoId());
        // The stored date and the alarm's trigger time both equal the picked minute, since
        // pickDate rebuilds it with zero seconds and milliseconds.
        assertEquals(chosen, rows.get(0).getDate());
        assertEquals(chosen.getTime(), alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().type);
        assertTrue(settings.isFinishing());
        // Returning RESULT_OK to the picker makes it finish too.
        shadowOf(pick).receiveResult(toSettings, Activity.RESULT_OK, null);
        assertTrue(pick.isFinishing());

        // Pausing and resuming reloads the list, which now shows the note's title.
        list.pause().resume();
        assertEquals("Dentist", ((TextView) row(list.get(), 0).findViewById(R.id.memoTitle)).getText().toString());
        row(list.get(), 0).performClick();
        settings = Robolectric.buildActivity(ReminderMemoSettingsActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        // Editing to two days ahead replaces the reminder: still one row and one scheduled alarm,
        // now at the new time.
        chosen = pickDate(settings, 2);
        settings.findViewById(R.id.setReminder).performClick();
        assertEquals(1, SugarRecord.count(MemoAlarm.class));
        assertEquals(chosen, SugarRecord.first(MemoAlarm.class).getDate());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(chosen.getTime(), alarms.peekNextScheduledAlarm().triggerAtTime);
        // The alarm's PendingIntent carries the MemoAlarm serialized under "memoalarm" in a bundle
        // of the same name, and that copy holds the new date.
        MemoAlarm due = (MemoAlarm) shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent()
                .getBundleExtra("memoalarm").getSerializable("memoalarm");
        assertEquals(chosen, due.getDate());
    }

    @Test
    public void expiredArePrunedAndRowIconOrSelectionDeleteCancelsAlarms() {
        Memo memo = memo();
        // One reminder lies a day in the past and is saved without scheduling; three lie 1 to 3
        // days ahead and are scheduled.
        alarm(memo, -DAY);
        for (int i = 1; i <= 3; i++) Utils.setAlarm(true, alarm(memo, i * DAY));
        ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The past reminder is both left out of the list and deleted from the database.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(3, SugarRecord.count(MemoAlarm.class));

        // The delete icon on a row, once confirmed, removes that reminder and cancels its alarm.
        row(activity, 0).findViewById(R.id.delete).performClick();
        Screens.dialog(-1);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Selecting the two remaining rows and deleting from the menu empties the table, the
        // alarms and the list.
        Screens.select(activity, 0, 1);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        Screens.dialog(-1);
        assertEquals(0, SugarRecord.count(MemoAlarm.class));
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nomemolayout).getVisibility());
    }

    @Test
    public void missingOrPastTimeIsRefusedAndExactAlarmPermissionIsAsked() {
        Intent intent = new Intent(app, ReminderMemoSettingsActivity.class).putExtra("memoid", memo().getId());
        ActivityController<ReminderMemoSettingsActivity> c = Robolectric.buildActivity(ReminderMemoSettingsActivity.class, intent).setup();
        ReminderMemoSettingsActivity settings = c.get();
        // Without the exact-alarm setting made in the first test, the screen asks at once;
        // confirming opens the system page for that permission.
        Screens.dialog(-1);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(settings).getNextStartedActivity().getAction());

        // Pressing set before any date is picked is refused with a snackbar.
        settings.findViewById(R.id.setReminder).performClick();
        assertEquals(settings.getString(R.string.snackbar_date_time), snackbar(settings));
        // A date moved on by zero days is refused as not in the future, and nothing is saved or
        // scheduled.
        pickDate(settings, 0);
        settings.findViewById(R.id.setReminder).performClick();
        assertEquals(settings.getString(R.string.snackbar_date_time_future), snackbar(settings));
        assertEquals(0, SugarRecord.count(MemoAlarm.class));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(settings.isFinishing());

        // On resume the screen shows a MaterialDialog again; its negative button closes the
        // screen.
        c.pause().resume();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(settings.isFinishing());
    }

    /**
     * Saves one note for reminders to point at; its title is what the reminder list shows.
     */
    private static Memo memo() {
        Memo memo = new Memo();
        memo.setMemoTitle("Dentist");
        memo.setMemoText("Call at nine");
        memo.setDate("16 Dec 2026");
        memo.setTime("10:00 am");
        memo.setUpdateTime(1L);
        SugarRecord.save(memo);
        return memo;
    }

    /**
     * Saves a set reminder for the note fromNow milliseconds from now, but schedules nothing;
     * callers schedule with Utils.setAlarm where needed.
     */
    private static MemoAlarm alarm(Memo memo, long fromNow) {
        MemoAlarm alarm = new MemoAlarm();
        alarm.setMemoId(memo.getId());
        alarm.setMemoText(memo.getMemoText());
        alarm.setAlarmSet(true);
        alarm.setDate(new Date(System.currentTimeMillis() + fromNow));
        SugarRecord.save(alarm);
        return alarm;
    }

    /** Opens the picker as the screen's button does, moves its date on by days and presses OK. */
    private static Date pickDate(ReminderMemoSettingsActivity settings, int days) {
        // Opens the picker through the screen's button handler; idling lets the dialog fragment
        // appear under its tag.
        settings.showPickerButton(null);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("TAG_DATETIME_FRAGMENT")).getDialog();
        // The DatePicker and TimePicker sit side by side two layers inside the dialog's custom
        // view.
        ViewGroup pickers = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        DatePicker date = (DatePicker) pickers.getChildAt(0);
        TimePicker time = (TimePicker) pickers.getChildAt(1);
        Calendar chosen = Calendar.getInstance();
        chosen.add(Calendar.DAY_OF_MONTH, days);
        date.updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // clear() zeroes seconds and milliseconds, so the returned Date holds only the minute the
        // pickers show after OK.
        chosen.clear();
        chosen.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), time.getHour(), time.getMinute());
        return chosen.getTime();
    }

    private static View row(Activity activity, int position) {
        // Idles first so list updates posted to the main looper are in the adapter before the row
        // is laid out.
        ShadowLooper.idleMainLooper();
        return Screens.row(Screens.list(activity), position);
    }

    private static String snackbar(Activity activity) {
        // Idles so the snackbar is shown before its text is read.
        ShadowLooper.idleMainLooper();
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }
}
