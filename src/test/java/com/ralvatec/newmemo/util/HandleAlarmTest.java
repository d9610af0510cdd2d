/*
 * Drives Utils.handleAlarm through interval positions 0 to 5 with id 7701 and type "G". Each pass
 * must leave one scheduled alarm with the expected delay and the type in its PendingIntent's TYPE
 * extra, and the final off call must leave none.
 */
package com.ralvatec.newmemo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class HandleAlarmTest {
    @Test
    public void intervalChoiceGivesTheDelayAndOffCancels() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        long[] minutes = {30, 60, 300, 720, 1440, 30};
        for (int position = 0; position < minutes.length; position++) {
            Utils.handleAlarm(context, 7701, true, position, "G");
            // One alarm after every pass means a repeat call with id 7701 replaces the earlier
            // alarm instead of adding another.
            assertEquals(1, alarms.getScheduledAlarms().size());
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // Allows one minute of slack: position 2 must fire 300 × 60,000 = 18,000,000 ms from
            // now, give or take 60,000, and position 5 expects 30 minutes like position 0.
            assertEquals(minutes[position] * 60_000.0, alarm.triggerAtTime - System.currentTimeMillis(), 60_000);
            assertEquals("G", shadowOf(alarm.operation).getSavedIntent().getStringExtra("TYPE"));
        }
        Utils.handleAlarm(context, 7701, false, 0, "G");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
