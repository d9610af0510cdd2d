/*
 * Checks that the boot broadcast sets up automatic Drive sync only when the user turns it on. When
 * on, boot uploads the database and arms a repeating alarm, and firing that alarm overwrites the
 * same file instead of adding one. A local DriveServer stands in for Drive; its address is set in
 * the newmemo.drive.url system property and cleared in finally. Helpers shared with
 * SyncActivityTest save memos, read the server's appData listing, fetch file content and wait on
 * conditions.
 */
package com.ralvatec.newmemo.receiver;

import static com.ralvatec.newmemo.activity.SyncActivityTest.appData;
import static com.ralvatec.newmemo.activity.SyncActivityTest.drive;
import static com.ralvatec.newmemo.activity.SyncActivityTest.saveMemo;
import static com.ralvatec.newmemo.activity.SyncActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.ralvatec.newmemo.activity.SyncActivityTest;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import standin.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class SyncReceiverTest {
    @Test
    public void bootRearmsAndUploadsOnlyWithAutoSyncOnAndTheAlarmUpdatesTheSameFile() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the Drive URL.
        HttpServer server = DriveServer.start(0);
        System.setProperty("newmemo.drive.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            ShadowAlarmManager.setCanScheduleExactAlarms(true);
            Context context = RuntimeEnvironment.getApplication();
            ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
            saveMemo("Buy milk");
            // Runs the link step from SyncActivityTest and closes its activity before any
            // broadcast is sent.
            SyncActivityTest.link(null).finish();
            context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            ShadowLooper.idleMainLooper();
            // With auto-sync off, boot must neither arm an alarm nor upload anything.
            assertTrue(alarms.getScheduledAlarms().isEmpty());
            assertEquals(0, appData(server).length());

            AppPreferenceManager.setBoolean("G_SYNC", true);
            AppPreferenceManager.setInteger("G_SYNC_VALUE", 1);
            context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            waitFor(() -> AppPreferenceManager.getString("G_SYNC_DATE") != null);
            assertEquals(1, alarms.getScheduledAlarms().size());
            // A sync value of 1 is expected to arm the alarm one hour ahead (3,600,000 ms), within
            // a one-minute tolerance.
            assertEquals(3600_000.0, alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 60_000);

            saveMemo("Call Bob");
            // Saving another memo changes the JSON export, so the alarm's upload can be told apart
            // from the boot upload.
            String json = Utils.convertDbToJson();
            String id = appData(server).getJSONObject(0).getString("id");
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            // The alarm upload is asynchronous, so the test polls the file's content until it
            // matches the new export.
            waitFor(() -> {
                try { return json.equals(drive(server, "/drive/v3/files/" + id + "?alt=media")); } catch (Exception e) { return false; }
            });
            // The same file id is updated rather than a new file added, and the alarm is armed
            // again.
            assertEquals(1, appData(server).length());
            assertEquals(1, alarms.getScheduledAlarms().size());
        } finally {
            System.clearProperty("newmemo.drive.url");
            server.stop(0);
        }
    }
}
