/*
 * Exercises SyncActivity's account linking, manual upload and fetch, unlinking and timed auto-sync
 * against a local HTTP server started by DriveServer. The app finds that server through the
 * newmemo.drive.url system property, which is set before each test and cleared after it. link()
 * builds the activity and answers the sign-in request it starts with an OK result that carries an
 * account name. confirm() clicks a card and accepts its dialog. Uploads finish asynchronously, so
 * waitFor polls while draining the main looper. The server's app-data listing and file bodies are
 * read back with drive() and compared with Utils.convertDbToJson().
 */
package com.ralvatec.newmemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.navigation.NavigationView;
import com.orm.SugarRecord;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.Tag;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import standin.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {
    /**
     * A new server is started for each test, so no uploaded file survives into the next test.
     */
    private HttpServer server;

    @Before
    public void startDrive() {
        // Port 0 lets the system pick a free port; the chosen port is then read back from the
        // server's address.
        server = DriveServer.start(0);
        System.setProperty("newmemo.drive.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopDrive() {
        // Clearing the property keeps later code from pointing at a server that has been stopped.
        System.clearProperty("newmemo.drive.url");
        server.stop(0);
    }

    /**
     * Polls at most 200 times with 50 ms sleeps, about 10 seconds, idling the main looper each
     * round so results posted back from worker threads are delivered. The final assertion fails
     * the test if the condition never became true.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** GETs a path of the Drive stand-in. */
    public static String drive(HttpServer server, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + path).openConnection();
        // The request carries a bearer authorization header, as the app's own Drive calls do.
        c.setRequestProperty("Authorization", "Bearer test");
        // The \A delimiter makes the Scanner return the whole body as one token; an empty body
        // gives "" because hasNext() is false.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** The app data files on the stand-in. */
    public static JSONArray appData(HttpServer server) throws Exception {
        // Lists only the appDataFolder space and returns the "files" array, so its length is the
        // number of uploaded files.
        return new JSONObject(drive(server, "/drive/v3/files?spaces=appDataFolder")).getJSONArray("files");
    }

    public static SyncActivity link(Intent start) {
        SyncActivity activity = Robolectric.buildActivity(SyncActivity.class, start).setup().get();
        // Setup starts the sign-in screen for a result; the test takes that request and answers it
        // with RESULT_OK and an account-name extra, as the account picker would.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "me@example.com"));
        // Idling lets the activity's result handling update the account views before the caller
        // checks them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void confirm(SyncActivity activity, int card) {
        activity.findViewById(card).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void saveMemo(String text) {
        Memo memo = new Memo();
        memo.setMemoText(text);
        memo.setMemoTitle("t");
        // The title, date and time are filled in so the note survives a fetch; the undated note in
        // fetchOfANoteItCannotImportSaysSo shows what happens without them.
        memo.setDate("16 Dec 2026");
        memo.setTime("10:00 am");
        memo.setUpdateTime(1L);
        SugarRecord.save(memo);
    }

    private static void saveTag(String name) {
        Tag tag = new Tag();
        tag.setTagName(name);
        SugarRecord.save(tag);
    }

    @Test
    public void linkShowsTheAccountAndEnablesTheCards() {
        SyncActivity activity = link(null);
        assertEquals("me@example.com", ((TextView) activity.findViewById(R.id.accountName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.account_link_setup).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_account_link_setup).getVisibility());
        assertTrue(activity.findViewById(R.id.syncCheckBox).isEnabled());
        activity.findViewById(R.id.google_info).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void syncAndFetchAfterACancelledSignInCloseTheSpinner() {
        // An account name is stored, but the sign-in that setup starts is cancelled, so the screen
        // knows an account yet has no Drive sign-in.
        AppPreferenceManager.setString("GOOGLE_ACCOUNT_NEW", "me@example.com");
        SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        for (int card : new int[]{R.id.syncdata_cardview, R.id.fetchdata_cardview}) {
            confirm(activity, card);
            // For both sync and fetch, the progress dialog must already be closed and the snackbar
            // must ask the user to sign in.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(activity.getString(R.string.dialog_no_drive_signin),
                    ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        }
    }

    @Test
    public void syncNowUploadsDataJsonAndASecondSyncUpdatesIt() throws Exception {
        saveMemo("Buy milk");
        saveTag("Work");
        SyncActivity activity = link(null);
        confirm(activity, R.id.syncdata_cardview);
        // G_SYNC_DATE is null until the first upload in this test finishes, so it serves as the
        // completion signal.
        waitFor(() -> AppPreferenceManager.getString("G_SYNC_DATE") != null);
        JSONArray files = appData(server);
        assertEquals(1, files.length());
        String id = files.getJSONObject(0).getString("id");
        // The uploaded body must equal convertDbToJson() at that moment, so one note and one tag
        // go up.
        assertEquals(Utils.convertDbToJson(), drive(server, "/drive/v3/files/" + id + "?alt=media"));
        assertTrue(((TextView) activity.findViewById(R.id.lastSync)).getText().toString()
                .contains(AppPreferenceManager.getString("G_SYNC_DATE")));

        saveMemo("Call Bob");
        // The expected JSON is captured after adding the second note and before syncing, so the
        // wait compares against content that includes it.
        String second = Utils.convertDbToJson();
        confirm(activity, R.id.syncdata_cardview);
        waitFor(() -> {
            try { return second.equals(drive(server, "/drive/v3/files/" + id + "?alt=media")); } catch (Exception e) { return false; }
        });
        // There is still one file: the second sync overwrites the same file id instead of adding
        // another file.
        assertEquals(1, appData(server).length());
    }

    @Test
    public void fetchAddsTheNotesAndMissingTagsOfDataJsonAndTheListShowsThem() throws Exception {
        saveMemo("Buy milk");
        saveTag("Work");
        saveTag("Home");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sync, 0);
        // Pausing first lets the started-activity check see the intent the navigation item
        // launched, and that same intent is passed to link().
        Intent start = shadowOf(main.pause().get()).getNextStartedActivity();
        assertEquals(SyncActivity.class.getName(), start.getComponent().getClassName());
        SyncActivity activity = link(start);
        confirm(activity, R.id.syncdata_cardview);
        waitFor(() -> AppPreferenceManager.getString("G_SYNC_DATE") != null);
        // Home is deleted after the upload, so the fetch has to restore a missing tag, while Work
        // already exists and must not be duplicated.
        SugarRecord.deleteAll(Tag.class, "TAG_NAME = ?", "Home");
        confirm(activity, R.id.fetchdata_cardview);
        // The fetched note is added next to the local note it was uploaded from, so the count goes
        // from 1 to 2.
        waitFor(() -> Memo.count(Memo.class) == 2);
        assertEquals(1, Tag.count(Tag.class, "TAG_NAME = ?", new String[]{"Home"}));
        assertEquals(1, Tag.count(Tag.class, "TAG_NAME = ?", new String[]{"Work"}));
        // Resuming MainActivity reloads its list, which must then show both notes.
        main.resume();
        assertEquals(2, ((RecyclerView) main.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void fetchOfANoteItCannotImportSaysSo() throws Exception {
        saveMemo("Buy milk");
        // No title, date or time is set; this note uploads, but the fetch cannot import it.
        Memo undated = new Memo(); // as a CSV file without a DATE column imports it
        undated.setMemoText("Call Bob");
        undated.setUpdateTime(1L);
        SugarRecord.save(undated);
        SyncActivity activity = link(null);
        confirm(activity, R.id.syncdata_cardview);
        waitFor(() -> AppPreferenceManager.getString("G_SYNC_DATE") != null);
        confirm(activity, R.id.fetchdata_cardview);
        // The snackbar's text view is found by the Material library's id, and the wait ends only
        // when it shows the unable-to-read message.
        waitFor(() -> activity.getString(R.string.g_unable_to_read_file).equals(((TextView) activity
                .findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString()));
    }

    @Test
    public void unlinkClearsAccountAndAutoSyncAndSignsOutThenRelinks() {
        // Exact alarms are allowed, so checking the box schedules one alarm right away.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        SyncActivity activity = link(null);
        ((CheckBox) activity.findViewById(R.id.syncCheckBox)).setChecked(true);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Unlinking clears the stored account and the auto-sync flag, cancels the alarm and signs
        // out of Google.
        confirm(activity, R.id.deleteaccount_cardview);
        assertNull(AppPreferenceManager.getString("GOOGLE_ACCOUNT_NEW"));
        assertFalse(AppPreferenceManager.getBoolean("G_SYNC"));
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_account_link_setup).getVisibility());

        // Relinking goes through the no-account view; the checkbox stays unchecked afterwards
        // because unlinking cleared G_SYNC.
        activity.findViewById(R.id.no_account_link_setup).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "new@example.com"));
        ShadowLooper.idleMainLooper();
        assertEquals("new@example.com", ((TextView) activity.findViewById(R.id.accountName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.account_link_setup).getVisibility());
        assertFalse(((CheckBox) activity.findViewById(R.id.syncCheckBox)).isChecked());
    }

    @Test
    public void autoSyncSchedulesTheAlarmWhichUploadsAndRearms() throws Exception {
        saveMemo("Buy milk");
        SyncActivity activity = link(null);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        CheckBox box = activity.findViewById(R.id.syncCheckBox);
        // With exact alarms refused, checking the box sends the user to the exact-alarm permission
        // screen and rolls the box and G_SYNC back with no alarm set.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        box.setChecked(true);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(box.isChecked() || AppPreferenceManager.getBoolean("G_SYNC"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        box.setChecked(true);
        ((Spinner) activity.findViewById(R.id.spinnerSyncInterval)).setSelection(2);
        ShadowLooper.idleMainLooper();
        assertTrue(AppPreferenceManager.getBoolean("G_SYNC"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(5 * 3600_000.0, alarm.triggerAtTime - System.currentTimeMillis(), 60_000);

        // Firing the alarm runs the sync path: one file is uploaded with the current JSON, and a
        // new alarm is set at the same interval.
        alarms.fireAlarm(alarm);
        waitFor(() -> AppPreferenceManager.getString("G_SYNC_DATE") != null);
        JSONArray files = appData(server);
        assertEquals(1, files.length());
        assertEquals(Utils.convertDbToJson(), drive(server, "/drive/v3/files/" + files.getJSONObject(0).getString("id") + "?alt=media"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(5 * 3600_000.0, alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 60_000);
    }
}
