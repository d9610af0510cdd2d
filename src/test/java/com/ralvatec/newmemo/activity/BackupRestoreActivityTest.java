/*
 * Drives backup, restore, CSV export and CSV import through BackupRestoreActivity's handlers. Each
 * handler opens a document picker, and pick answers it with a file in the cache directory as the
 * system would. Backup and restore finish later, so those tests poll for the success snackbar
 * before checking files. Export and import are checked right after the picker is answered. @Before
 * builds a fresh activity for each test.
 */
package com.ralvatec.newmemo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.opencsv.CSVReader;
import com.orm.SugarRecord;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoAlarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreActivityTest {
    private BackupRestoreActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
    }

    /**
     * Fixed field values so the exported CSV row and the reimported memo can be compared exactly.
     */
    private static Memo note(String text) {
        Memo memo = new Memo();
        memo.setMemoText(text);
        memo.setMemoTitle("Title");
        memo.setDate("16 Dec 2026");
        memo.setTime("10:00 am");
        memo.setUpdateTime(5L);
        memo.setColor(3);
        SugarRecord.save(memo);
        return memo;
    }

    /** Answers the picker the handler opened with the given file, as the system would. */
    private Intent pick(File file) {
        // Takes the picker the handler just started; if the handler started none, the result is
        // null and the next line throws.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Delivers RESULT_OK with a file Uri, which the activity handles as if the user had chosen
        // that document.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return picker.intent;
    }

    private String snackbar() {
        // Idles first so a snackbar posted by the handler is shown before its text is read; null
        // means no snackbar yet.
        ShadowLooper.idleMainLooper();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Polls up to 200 times, 25 ms apart, about 5 s in all, draining the main looper between
     * checks. A timeout returns quietly and leaves the failure to the assert that follows.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void backupCopiesTheDatabaseIntoTheChosenDocument() throws Exception {
        note("Buy milk");
        File bak = new File(activity.getCacheDir(), "chosen.bak");
        activity.backupDatabase(null);
        Intent picker = pick(bak);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The suggested name is Memo_, then two digits, two digits and four digits joined by
        // hyphens, then two underscore-separated pairs and .bak.
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).matches("Memo_\\d\\d-\\d\\d-\\d{4}_\\d\\d_\\d\\d\\.bak"));
        String success = activity.getString(R.string.snackbar_backup_success);
        waitFor(() -> success.equals(snackbar()));
        // The chosen file must equal memo.db byte for byte.
        assertArrayEquals(Files.readAllBytes(activity.getDatabasePath("memo.db").toPath()), Files.readAllBytes(bak.toPath()));
    }

    /**
     * The offset is added to the current time, so a positive value gives a future alarm and a
     * negative one a past alarm.
     */
    private static MemoAlarm alarm(Memo memo, long inMillis) {
        MemoAlarm alarm = new MemoAlarm();
        alarm.setMemoId(memo.getId());
        alarm.setDate(new Date(System.currentTimeMillis() + inMillis));
        SugarRecord.save(alarm);
        return alarm;
    }

    @Test
    public void restoreReplacesTheDatabaseUpgradesItAndSchedulesFutureReminders() throws Exception {
        Memo memo = note("Restored note");
        // One alarm an hour ahead and one an hour behind, so restore can be shown to reschedule
        // only the future one.
        MemoAlarm future = alarm(memo, 3600000);
        alarm(memo, -3600000);
        File bak = new File(activity.getCacheDir(), "old.bak");
        // Snapshots the live database as the backup, then sets its version to 8 and drops TAG, so
        // restoring it must run the upgrade path.
        Files.copy(activity.getDatabasePath("memo.db").toPath(), bak.toPath(), StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase old = SQLiteDatabase.openDatabase(bak.getPath(), null, 0);
        old.setVersion(8);
        old.execSQL("DROP TABLE TAG");
        old.close();
        // The live data is replaced with two other notes, so finding only the restored note later
        // shows restore replaces rather than merges.
        SugarRecord.deleteAll(Memo.class);
        SugarRecord.deleteAll(MemoAlarm.class);
        note("Later note");
        note("Other note");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Allows exact alarms so the rescheduled reminder can be read back from the shadow.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);

        activity.restoreDatabase(null);
        pick(bak);
        String success = activity.getString(R.string.snackbar_restore_success);
        waitFor(() -> success.equals(snackbar()));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("memo.db").getPath(), null, 0);
        // The version matches the db_version resource, and TAG can be queried again, so the
        // upgrade ran.
        assertEquals(activity.getResources().getInteger(R.integer.db_version), db.getVersion());
        db.rawQuery("SELECT * FROM TAG", null).close();
        db.close();
        // Only the future alarm remains, and it is the next one scheduled, at its own time.
        assertEquals(1, SugarRecord.count(MemoAlarm.class));
        AlarmManager alarmManager = activity.getSystemService(AlarmManager.class);
        assertEquals(future.getDate().getTime(), shadowOf(alarmManager).getNextScheduledAlarm().triggerAtTime);
        // Pause and resume make the home screen reload its list from the restored database.
        main.pause().resume();
        RecyclerView list = main.get().findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Restored note", SugarRecord.first(Memo.class).getMemoText());
    }

    /**
     * Expected header, in order; booleans are exported after the text columns.
     */
    private static final String[] COLUMNS = {"ID", "MEMO_TEXT", "MEMO_TITLE", "DATE", "TIME", "UPDATE_TIME", "COLOR", "IS_ARCHIVED", "STARRED", "IS_SECURE"};

    @Test
    public void exportWritesTheNotesColumnsWithTheirHeader() throws Exception {
        Memo memo = note("Buy milk");
        File csv = new File(activity.getCacheDir(), "chosen.csv");
        activity.exportCSV(null);
        Intent picker = pick(csv);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/csv", picker.getType());
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).matches("Memo_\\d\\d-\\d\\d-\\d{4}_\\d\\d_\\d\\d\\.csv"));
        // Export has already finished here, so the snackbar is read without polling.
        assertEquals(activity.getString(R.string.snackbar_export_success), snackbar());
        List<String[]> rows = new CSVReader(new FileReader(csv)).readAll();
        assertArrayEquals(COLUMNS, rows.get(0));
        // Every value is written as text, with false flags written as 0.
        assertArrayEquals(new String[]{"" + memo.getId(), "Buy milk", "Title", "16 Dec 2026", "10:00 am", "5", "3", "0", "0", "0"}, rows.get(1));
        // Exactly the header plus one note.
        assertEquals(2, rows.size());
    }

    private File write(String name, String text) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void importAddsTheRowsOfAShortHeaderAsNewNotes() throws Exception {
        note("Kept");
        activity.importCSV(null);
        // The header holds only some columns, in a different order, and the quoted field keeps its
        // comma. The row is added beside the kept note rather than replacing it, giving two notes.
        Intent picker = pick(write("in.csv", "ID,DATE,MEMO_TEXT,TIME,UPDATE_TIME,COLOR\n1,1 Jan 2025,\"Call, Bob\",9:00 am,7,2\n"));
        // The picker is a chooser whose wrapped intent is GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        assertEquals(activity.getString(R.string.snackbar_import_success), snackbar());
        List<Memo> memos = SugarRecord.listAll(Memo.class);
        assertEquals(2, memos.size());
        Memo memo = memos.get(1);
        assertEquals("Call, Bob", memo.getMemoText());
        assertEquals("1 Jan 2025", memo.getDate());
        assertEquals("9:00 am", memo.getTime());
        assertEquals(7L, (long) memo.getUpdateTime());
        assertEquals(2, memo.getColor());
    }

    @Test
    public void exportThenImportKeepsEveryField() throws Exception {
        // The text has a newline and embedded quotes, so the round trip also tests CSV quoting.
        Memo memo = note("Line one\nline \"two\"");
        memo.setArchived(true);
        memo.setStarred(true);
        memo.setSecure(true);
        SugarRecord.save(memo);
        File csv = new File(activity.getCacheDir(), "all.csv");
        activity.exportCSV(null);
        pick(csv);
        // Clearing the table before import means the single memo found afterwards can only come
        // from the file.
        SugarRecord.deleteAll(Memo.class);
        activity.importCSV(null);
        pick(csv);
        Memo back = SugarRecord.first(Memo.class);
        assertEquals(1, SugarRecord.count(Memo.class));
        assertEquals(memo.getMemoText(), back.getMemoText());
        assertEquals("Title", back.getMemoTitle());
        assertEquals("16 Dec 2026", back.getDate());
        assertEquals("10:00 am", back.getTime());
        assertEquals(5L, (long) back.getUpdateTime());
        assertEquals(3, back.getColor());
        assertTrue(back.isArchived() && back.isStarred() && back.isSecure());
    }

    @Test
    public void aWrongBackupNameOrCsvHeaderIsRefused() throws Exception {
        note("Kept");
        activity.restoreDatabase(null);
        // A file named memo.db, not .bak, is refused, and the existing note is left as it was.
        pick(write("memo.db", "not a backup"));
        assertEquals(activity.getString(R.string.snackbar_restore_fail_bak), snackbar());
        assertEquals("Kept", SugarRecord.first(Memo.class).getMemoText());

        // A new activity serves the import half, so the snackbar read next comes from the import.
        activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        activity.importCSV(null);
        // A header without the expected note columns is refused, and no row is added.
        pick(write("other.csv", "ID,TEXT,WHEN\n1,x,y\n"));
        assertEquals(activity.getString(R.string.snackbar_import_fail_csv), snackbar());
        assertEquals(1, SugarRecord.count(Memo.class));
    }
}
