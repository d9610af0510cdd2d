/*
 * Checks the reminder path from a scheduled alarm to a notification and back into the editor.
 * Alarms are saved and scheduled through Utils.setAlarm, then every scheduled alarm is fired
 * through the shadow AlarmManager. The receiver is expected to delete every MemoAlarm row and
 * notify once for the alarm whose memo exists, using the alarm id as the notification id. Tapping
 * that notification opens the editor on the memo.
 */
package com.ralvatec.newmemo.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.orm.SugarRecord;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoAlarm;
import com.ralvatec.newmemo.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MemoAlarmReceiverTest {
    @Test
    public void firedAlarmNotifiesWithTheNoteThatATapOpensAndRemovesTheReminder() {
        Context app = RuntimeEnvironment.getApplication();
        Memo memo = new Memo();
        memo.setMemoTitle("Dentist");
        memo.setMemoText("Call at nine");
        memo.setUpdateTime(1L);
        SugarRecord.save(memo);
        MemoAlarm alarm = alarm(memo.getId());
        // The second alarm points at a memo id that was never saved; it must be removed but must
        // not produce a notification.
        alarm(memo.getId() + 1);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(scheduled);
        }
        ShadowLooper.idleMainLooper();

        assertEquals(0, SugarRecord.count(MemoAlarm.class));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.size());
        // The notification id is the alarm's id, and its title and text come from the memo.
        Notification n = notifications.getNotification(alarm.getId().intValue());
        assertEquals("Dentist", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call at nine", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CreateUpdateNoteActivity.class.getName(), open.getComponent().getClassName());
        // Starting the editor with the notification's intent must load the memo, shown by its
        // title.
        CreateUpdateNoteActivity editor = Robolectric.buildActivity(CreateUpdateNoteActivity.class, open).setup().get();
        assertEquals("Dentist", ((EditText) editor.findViewById(R.id.memoEditTexttitle)).getText().toString());
    }

    /**
     * Saves the alarm first so it has an id, sets it one minute ahead, then schedules it with
     * Utils.setAlarm.
     */
    private static MemoAlarm alarm(long memoId) {
        MemoAlarm alarm = new MemoAlarm();
        alarm.setMemoId(memoId);
        alarm.setAlarmSet(true);
        alarm.setDate(new Date(System.currentTimeMillis() + 60_000));
        SugarRecord.save(alarm);
        Utils.setAlarm(true, alarm);
        return alarm;
    }
}
