/*
 * Lets the user move memos in and out of the app in two ways: as a CSV file read from and written
 * to the MEMO table, or as a byte-for-byte copy of the memo.db database file. Each button handler
 * opens a system document picker or document creator under its own request code. onActivityResult
 * then routes the returned Uri by that code to the CSV import, the backup restore, or one of the
 * two export writers. Import and restore set the shared Constant.IS_REFRESH_REQUIRED flag after
 * writing memos. A restore runs in order: copy over memo.db off the UI thread, upgrade the file's
 * schema on the UI thread, then on a separate thread delete past alarms and schedule the rest.
 */
package com.ralvatec.newmemo.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoAlarm;
import com.ralvatec.newmemo.util.Constant;
import com.ralvatec.newmemo.util.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.orm.SugarContext;
import com.orm.SugarDb;
import com.orm.SugarRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * Backup screen whose state is the two request-code constants and the version flag. Each workflow
 * is started by a public handler that takes a View and is finished in onActivityResult.
 */
public class BackupRestoreActivity extends BaseActivity {

    /**
     * Request codes for the create-document intents of exportDB and export. They differ from the
     * picker codes 121 and 122, so onActivityResult can tell all four flows apart.
     */
    private static final int EXPORT_BAK_FILE = 500;
    private static final int EXPORT_CSV_FILE = 400;

    Boolean minSdk29 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    /**
     * Sets up the toolbar with an up arrow and the backup screen title, then hands the ad
     * container view to the inherited adManagement.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backuprestore);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null, so the three toolbar calls are guarded instead of
        // risking a NullPointerException.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.screen_backup));
        }

        FrameLayout adContainerView = findViewById(R.id.adView);
        adManagement(adContainerView);
    }

    /**
     * Called on info icon button click
     *
     * @param view View
     */
    public void onInfoClick(View view) {
        // One handler serves both info buttons and picks the text by view id. A click from any
        // other view shows nothing.
        if (view.getId() == R.id.import_export_info) {
            Utils.onInfoClick(this, getText(R.string.import_export_info));
        } else if (view.getId() == R.id.backup_restore_info) {
            Utils.onInfoClick(this, getText(R.string.backup_restore_info));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow just finishes this screen. Every other menu item falls through to
        // the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called on backup button click
     *
     * @param view View
     */
    public void backupDatabase(View view) {
        // Backup starts with the create-document dialog. The byte copy happens later in
        // writeToExportedBAKFile, once onActivityResult receives EXPORT_BAK_FILE.
        exportDB();
    }

    /**
     * Called on restore button click
     *
     * @param view View
     */
    public void restoreDatabase(View view) {
        // Restore goes through the picker under code 122. The chosen file is name-checked and
        // copied in onActivityResult.
        showFileChooserBak();
    }

    /**
     * Called on import button click
     *
     * @param view View
     */
    public void importCSV(View view) {
        // Import opens the picker under code 121, and onActivityResult passes the picked Uri to
        // importDb.
        showFileChooser();
    }

    /**
     * Called on export button click
     *
     * @param view View
     */
    public void exportCSV(View view) {
        // Export asks for a destination under EXPORT_CSV_FILE, and writeToExportedCSVFile fills
        // it.
        export();
    }

    /**
     * Offers any openable content type under request code 121. The CSV shape is not checked here;
     * importDb decides from the width of the header row.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.snackbar_select_file)), 121);
        } catch (Exception e) {
            // When no app can handle the chooser, startActivityForResult throws, and a snackbar
            // about the missing file manager is shown instead of letting the screen crash.
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_no_file_manager), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Called with the result of a permission request
     *
     * @param requestCode  Request Code
     * @param permissions  Permissions
     * @param grantResults Result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request has been granted. Carry on!
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Once permission is granted, each code reruns the action it belongs to: 101 backup,
            // 102 restore picker, 103 import picker, 104 CSV export. A code outside these four is
            // ignored.
            switch (requestCode) {
                case 101:
                    exportDB();
                    break;
                case 102:
                    showFileChooserBak();
                    break;
                case 103:
                    showFileChooser();
                    break;
                case 104:
                    export();
                    break;
            }
        } else {
            // An empty result array, as from a cancelled request, also lands here and shows the
            // storage-permission notice.
            Utils.storagePermissionRequired(BackupRestoreActivity.this);
        }
        // The base class is called after the local handling, for granted and denied results alike.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Same as showFileChooser but under code 122 and without the openable category. The only gate
     * on the picked file is the name check in onActivityResult.
     */
    private void showFileChooserBak() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.snackbar_select_file_restore)), 122);
        } catch (Exception e) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_no_file_manager), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker codes 121 and 122 act only on RESULT_OK. The two export codes act whenever a
        // non-null Uri comes back, and a cancelled create dialog with null data is skipped by
        // their null checks.
        switch (requestCode) {
            case 121: // For import csv
                if (resultCode == RESULT_OK) {
                    importDb(data.getData());
                }
                break;
            case 122: // For import backup
                if (resultCode == RESULT_OK) {
                    // The Uri's last path segment is treated as the file name for the suffix test
                    // below.
                    String uriPath = data.getData().getLastPathSegment();
                    // This is only a suffix match. A segment ending in ".bak" passes, and so does
                    // one ending in "bak" with no dot. Anything else gets the wrong-file snackbar
                    // and leaves the database untouched.
                    if (uriPath.endsWith("bak")) {
                        new AsyncTask<Void, Void, Boolean>() {
                            ProgressDialog pd;

                            @Override
                            protected void onPreExecute() {
                                // The progress dialog is shown non-cancellable, so the user cannot
                                // dismiss it during the copy. onPostExecute dismisses it whatever
                                // the result.
                                pd = ProgressDialog
                                        .show(BackupRestoreActivity.this,
                                                getString(R.string.dialog_please_wait),
                                                getString(R.string.dialog_restoring),
                                                false, false);
                            }

                            @Override
                            protected Boolean doInBackground(Void... voids) {
                                try {
                                    // A null Uri, a null stream or any exception returns false.
                                    // onPostExecute turns false into the restore-failed snackbar,
                                    // and the first two cases never touch memo.db.
                                    if (data.getData() != null) {
                                        InputStream inputStream = getContentResolver().openInputStream(data.getData());
                                        if (inputStream == null) return false;
                                        // The picked stream overwrites memo.db directly. The
                                        // version upgrades and the alarm pass below all work on
                                        // this copied file.
                                        // Sugar's open connection is closed so that it reopens on the copy.
                                        SugarContext.terminate();
                                        SugarContext.init(getApplicationContext());
                                        // By this point Sugar has already been terminated and
                                        // re-initialised, so the copy overwrites memo.db after
                                        // that reset. The refresh flag is set only when the copy
                                        // returns without throwing.
                                        FileUtils.copyInputStreamToFile(inputStream, getDatabasePath("memo.db"));
                                        Constant.IS_REFRESH_REQUIRED = true;
                                        return true;
                                    } else {
                                        return false;
                                    }
                                } catch (Exception e) {
                                    return false;
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean success) {
                                if (pd != null) pd.dismiss();
                                // The upgrade and alarm steps run only after a successful copy. On
                                // failure only the snackbar is shown.
                                if (!success) {
                                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_restore_fail), Snackbar.LENGTH_LONG).show();
                                } else {
                                    try {
                                        SugarDb sugarDb = new SugarDb(BackupRestoreActivity.this);
                                        // These checks run on the UI thread, and each one rereads
                                        // the file's stored version. A backup at version 5 is
                                        // upgraded from 5 to R.integer.db_version. If a step
                                        // leaves the version at one of the later listed numbers,
                                        // the next check fires too. A file at any version outside
                                        // 5 to 8 skips all four calls.
                                        if (sugarDb.getDB().getVersion() == 5) {
                                            sugarDb.onUpgrade(sugarDb.getDB(), 5, getResources().getInteger(R.integer.db_version));
                                        }
                                        if (sugarDb.getDB().getVersion() == 6) {
                                            sugarDb.onUpgrade(sugarDb.getDB(), 6, getResources().getInteger(R.integer.db_version));
                                        }
                                        if (sugarDb.getDB().getVersion() == 7) {
                                            sugarDb.onUpgrade(sugarDb.getDB(), 7, getResources().getInteger(R.integer.db_version));
                                        }
                                        if (sugarDb.getDB().getVersion() == 8) {
                                            sugarDb.onUpgrade(sugarDb.getDB(), 8, getResources().getInteger(R.integer.db_version));
                                        }
                                        // The alarm pass starts only after the upgrade calls have
                                        // returned, so listAll reads the upgraded table. It runs
                                        // on its own thread rather than inside onPostExecute.
                                        Thread thread = new Thread(() -> {
                                            Date now = new Date();
                                            try {
                                                // listAll reads every restored MemoAlarm row through
                                                // the Sugar context set up during the copy step.
                                                List<MemoAlarm> memoAlarmList = SugarRecord.listAll(MemoAlarm.class);
                                                for (MemoAlarm memoAlarm : memoAlarmList) {
                                                    // compareTo below 1 means the alarm time is at or
                                                    // before now. An alarm equal to the current
                                                    // millisecond gives 0 and is deleted, so only
                                                    // strictly future alarms are kept.
                                                    if (memoAlarm.getDate().compareTo(now) < 1) {
                                                        SugarRecord.delete(memoAlarm);
                                                    } else {
                                                        // set alarm if API>=31 and exact alarm permission granted on old alarms.
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                                            // On API 31 and above, a future alarm whose
                                                            // exact-alarm check fails is neither scheduled nor
                                                            // deleted; its row stays in the database.
                                                            AlarmManager alarmManager = getSystemService(AlarmManager.class);
                                                            if (alarmManager.canScheduleExactAlarms()) {
                                                                Utils.setAlarm(true, memoAlarm);
                                                            }
                                                        } else {
                                                            // set alarm if API<31
                                                            Utils.setAlarm(true, memoAlarm);
                                                        }
                                                    }
                                                }
                                                // The success message appears only after every alarm
                                                // has been handled. A throw part-way leaves the
                                                // earlier deletions and schedules in place.
                                                Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_restore_success), Snackbar.LENGTH_LONG).show();
                                            } catch (Exception e) {
                                                // Any failure in the alarm pass deletes the restored
                                                // memo.db rather than keeping a partly processed
                                                // copy.
                                                getDatabasePath("memo.db").delete();
                                                Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_restore_fail_general), Snackbar.LENGTH_LONG).show();
                                            }

                                        });
                                        thread.start();
                                    } catch (Exception e) {
                                        // The same cleanup applies when opening or upgrading the
                                        // file throws: the copied database is deleted and the
                                        // general failure snackbar is shown.
                                        getDatabasePath("memo.db").delete();
                                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_restore_fail_general), Snackbar.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                                .execute();
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_restore_fail_bak), Snackbar.LENGTH_LONG).show();
                    }
                }
                break;

            case EXPORT_CSV_FILE:
                if (data != null) {
                    Uri uri = data.getData();
                    // The CSV write happens directly in this callback on the UI thread. The BAK
                    // write below runs inside its own AsyncTask.
                    if (uri != null) writeToExportedCSVFile(uri);
                }
                break;
            case EXPORT_BAK_FILE:
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) writeToExportedBAKFile(this, uri);
                }
                break;
        }
        // The base class is called for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @param uri Uri of the file to import
     */
    private void importDb(Uri uri) {
        // Reads the header row to find where each known column sits, then saves one Memo per
        // following row. The header width (six to ten fields) selects which fields are read. This
        // runs on the calling thread and saves rows one at a time, so a parse error part-way keeps
        // the earlier rows saved and reports import failure.
        String[] nextLine;
        // Every index that a row loop compares against is first assigned from the header, so these
        // starting values are replaced before use. A scanned name missing from the header becomes
        // defaultInt 0, which the loops never compare because they start at position 1.
        int i = 0, defaultInt = 0, memoText = 7919, time = 7911, date = 7907, color = 7927, isArchived = 37, updateTime = 7919, memoTitle = 7927, isStarred = 47, isSecure = 77;
        try {
            // The picked stream is copied to a temporary file in the cache directory, and the CSV
            // reader then works on that local file.
            File file = File.createTempFile("cache-memo", "csv", getCacheDir());
            FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(uri), file);
            try (CSVReader reader = new CSVReader(new FileReader(file))) {
                // The temp file is unlinked right after the reader opens it. The already-open
                // handle keeps reading it, and no copy remains if a later step fails.
                file.delete();
                // An empty file makes readNext return null. Reading its length then throws, and
                // the inner catch shows the import failure.
                nextLine = reader.readNext();
                // Six-column header: each name is searched in positions 1 to 5, and position 0 is
                // never searched. For the header ID,MEMO_TEXT,DATE,TIME,UPDATE_TIME,COLOR this
                // gives memoText 1, date 2, time 3, updateTime 4 and color 5.
                if (nextLine.length == 6) {
                    // Each lookup tests positions in ascending order, so if the header repeats a
                    // name, the lowest position wins.
                    date = nextLine[1].equals("DATE") ? 1 : (nextLine[2].equals("DATE") ? 2 : (nextLine[3].equals("DATE") ? 3 : (nextLine[4].equals("DATE") ? 4 : (nextLine[5].equals("DATE") ? 5 : defaultInt))));
                    memoText = nextLine[1].equals("MEMO_TEXT") ? 1 : (nextLine[2].equals("MEMO_TEXT") ? 2 : (nextLine[3].equals("MEMO_TEXT") ? 3 : (nextLine[4].equals("MEMO_TEXT") ? 4 : (nextLine[5].equals("MEMO_TEXT") ? 5 : defaultInt))));
                    time = nextLine[1].equals("TIME") ? 1 : (nextLine[2].equals("TIME") ? 2 : (nextLine[3].equals("TIME") ? 3 : (nextLine[4].equals("TIME") ? 4 : (nextLine[5].equals("TIME") ? 5 : defaultInt))));
                    updateTime = nextLine[1].equals("UPDATE_TIME") ? 1
                            : (nextLine[2].equals("UPDATE_TIME") ? 2
                            : (nextLine[3].equals("UPDATE_TIME") ? 3
                            : (nextLine[4].equals("UPDATE_TIME") ? 4
                            : (nextLine[5].equals("UPDATE_TIME") ? 5 : defaultInt))));
                    color = nextLine[1].equals("COLOR") ? 1 : (nextLine[2].equals("COLOR") ? 2 : (nextLine[3].equals("COLOR") ? 3 : (nextLine[4].equals("COLOR") ? 4 : (nextLine[5].equals("COLOR") ? 5 : defaultInt))));
                    isArchived = nextLine[1].equals("IS_ARCHIVED") ? 1 : (nextLine[2].equals("IS_ARCHIVED") ? 2 : (nextLine[3].equals("IS_ARCHIVED") ? 3 : (nextLine[4].equals("IS_ARCHIVED") ? 4 : (nextLine[5].equals("IS_ARCHIVED") ? 5 : defaultInt))));
                    // Rows are read by position using the indices found above. In this format an
                    // empty COLOR or UPDATE_TIME value throws NumberFormatException, because
                    // neither is checked for emptiness.
                    while ((nextLine = reader.readNext()) != null) {
                        Memo memo = new Memo();
                        // Position 0 is skipped in every row, so its value is never copied into
                        // the memo.
                        for (i = 1; i < nextLine.length; i++) {
                            if (i == color) { // save color column
                                memo.setColor(Integer.parseInt(nextLine[i]));
                            } else if (i == date) {
                                memo.setDate(nextLine[i]);
                            } else if (i == memoText) {
                                memo.setMemoText(nextLine[i]);
                            } else if (i == updateTime) {
                                memo.setUpdateTime(Long.parseLong(nextLine[i]));
                            } else if (i == time) {
                                memo.setTime(nextLine[i]);
                            }
                        }
                        // Archive state is not read from the row in this format, so every memo
                        // from a six-column file is saved unarchived.
                        memo.setArchived(false);
                        SugarRecord.save(memo);
                    }
                    // The refresh flag and the success message follow only a full pass over all
                    // rows.
                    Constant.IS_REFRESH_REQUIRED = true;
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_import_success), Snackbar.LENGTH_LONG).show();

                } else if (nextLine.length == 7) {
                    // Seven-column header: the search extends to position 6. The rows below also
                    // read IS_ARCHIVED, where only the value 1 means archived and any other number
                    // means not archived.
                    date = nextLine[1].equals("DATE") ? 1 : (nextLine[2].equals("DATE") ? 2 : (nextLine[3].equals("DATE") ? 3 : (nextLine[4].equals("DATE") ? 4 : (nextLine[5].equals("DATE") ? 5 : (nextLine[6].equals("DATE") ? 6 : defaultInt)))));
                    memoText = nextLine[1].equals("MEMO_TEXT") ? 1 : (nextLine[2].equals("MEMO_TEXT") ? 2 : (nextLine[3].equals("MEMO_TEXT") ? 3 : (nextLine[4].equals("MEMO_TEXT") ? 4 : (nextLine[5].equals("MEMO_TEXT") ? 5 : (nextLine[6].equals("MEMO_TEXT") ? 6 : defaultInt)))));
                    time = nextLine[1].equals("TIME") ? 1 : (nextLine[2].equals("TIME") ? 2 : (nextLine[3].equals("TIME") ? 3 : (nextLine[4].equals("TIME") ? 4 : (nextLine[5].equals("TIME") ? 5 : (nextLine[6].equals("TIME") ? 6 : defaultInt)))));
                    updateTime = nextLine[1].equals("UPDATE_TIME") ? 1 : (nextLine[2].equals("UPDATE_TIME") ? 2 : (nextLine[3].equals("UPDATE_TIME") ? 3 : (nextLine[4].equals("UPDATE_TIME") ? 4 : (nextLine[5].equals("UPDATE_TIME") ? 5 : (nextLine[6].equals("UPDATE_TIME") ? 6 : defaultInt)))));
                    color = nextLine[1].equals("COLOR") ? 1 : (nextLine[2].equals("COLOR") ? 2 : (nextLine[3].equals("COLOR") ? 3 : (nextLine[4].equals("COLOR") ? 4 : (nextLine[5].equals("COLOR") ? 5 : (nextLine[6].equals("COLOR") ? 6 : defaultInt)))));
                    isArchived = nextLine[1].equals("IS_ARCHIVED") ? 1
                            : (nextLine[2].equals("IS_ARCHIVED") ? 2
                            : (nextLine[3].equals("IS_ARCHIVED") ? 3
                            : (nextLine[4].equals("IS_ARCHIVED") ? 4
                            : (nextLine[5].equals("IS_ARCHIVED") ? 5
                            : (nextLine[6].equals("IS_ARCHIVED") ? 6 : defaultInt)))));
                    while ((nextLine = reader.readNext()) != null) {
                        Memo memo = new Memo();
                        for (i = 1; i < nextLine.length; i++) {
                            if (i == color) { // save color column
                                memo.setColor(Integer.parseInt(nextLine[i]));
                            } else if (i == date) {
                                memo.setDate(nextLine[i]);
                            } else if (i == memoText) {
                                memo.setMemoText(nextLine[i]);
                            } else if (i == updateTime) {
                                memo.setUpdateTime(Long.parseLong(nextLine[i]));
                            } else if (i == time) {
                                memo.setTime(nextLine[i]);
                            } else if (i == isArchived) {
                                // An empty IS_ARCHIVED value throws here, which ends the import at
                                // this row.
                                memo.setArchived(Integer.parseInt(nextLine[i]) == 1);
                            }
                        }
                        SugarRecord.save(memo);
                    }
                    Constant.IS_REFRESH_REQUIRED = true;
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_import_success), Snackbar.LENGTH_LONG).show();

                } else if (nextLine.length == 8) {
                    // Eight-column header adds MEMO_TITLE and position 7. From this format on, an
                    // empty UPDATE_TIME is saved as 0 instead of failing the parse.
                    date = nextLine[1].equals("DATE") ? 1
                            : (nextLine[2].equals("DATE") ? 2
                            : (nextLine[3].equals("DATE") ? 3
                            : (nextLine[4].equals("DATE") ? 4
                            : (nextLine[5].equals("DATE") ? 5
                            : (nextLine[6].equals("DATE") ? 6
                            : (nextLine[7].equals("DATE") ? 7 : defaultInt))))));
                    memoText = nextLine[1].equals("MEMO_TEXT") ? 1
                            : (nextLine[2].equals("MEMO_TEXT") ? 2
                            : (nextLine[3].equals("MEMO_TEXT") ? 3
                            : (nextLine[4].equals("MEMO_TEXT") ? 4
                            : (nextLine[5].equals("MEMO_TEXT") ? 5
                            : (nextLine[6].equals("MEMO_TEXT") ? 6
                            : (nextLine[7].equals("MEMO_TEXT") ? 7 : defaultInt))))));
                    time = nextLine[1].equals("TIME") ? 1
                            : (nextLine[2].equals("TIME") ? 2
                            : (nextLine[3].equals("TIME") ? 3
                            : (nextLine[4].equals("TIME") ? 4
                            : (nextLine[5].equals("TIME") ? 5
                            : (nextLine[6].equals("TIME") ? 6
                            : (nextLine[7].equals("TIME") ? 7 : defaultInt))))));
                    updateTime = nextLine[1].equals("UPDATE_TIME") ? 1
                            : (nextLine[2].equals("UPDATE_TIME") ? 2
                            : (nextLine[3].equals("UPDATE_TIME") ? 3
                            : (nextLine[4].equals("UPDATE_TIME") ? 4
                            : (nextLine[5].equals("UPDATE_TIME") ? 5
                            : (nextLine[6].equals("UPDATE_TIME") ? 6
                            : (nextLine[7].equals("UPDATE_TIME") ? 7 : defaultInt))))));
                    color = nextLine[1].equals("COLOR") ? 1
                            : (nextLine[2].equals("COLOR") ? 2
                            : (nextLine[3].equals("COLOR") ? 3
                            : (nextLine[4].equals("COLOR") ? 4
                            : (nextLine[5].equals("COLOR") ? 5
                            : (nextLine[6].equals("COLOR") ? 6
                            : (nextLine[7].equals("COLOR") ? 7 : defaultInt))))));
                    isArchived = nextLine[1].equals("IS_ARCHIVED") ? 1
                            : (nextLine[2].equals("IS_ARCHIVED") ? 2
                            : (nextLine[3].equals("IS_ARCHIVED") ? 3
                            : (nextLine[4].equals("IS_ARCHIVED") ? 4
                            : (nextLine[5].equals("IS_ARCHIVED") ? 5
                            : (nextLine[6].equals("IS_ARCHIVED") ? 6
                            : (nextLine[7].equals("IS_ARCHIVED") ? 7 : defaultInt))))));
                    memoTitle = nextLine[1].equals("MEMO_TITLE") ? 1
                            : (nextLine[2].equals("MEMO_TITLE") ? 2
                            : (nextLine[3].equals("MEMO_TITLE") ? 3
                            : (nextLine[4].equals("MEMO_TITLE") ? 4
                            : (nextLine[5].equals("MEMO_TITLE") ? 5
                            : (nextLine[6].equals("MEMO_TITLE") ? 6
                            : (nextLine[7].equals("MEMO_TITLE") ? 7 : defaultInt))))));
                    while ((nextLine = reader.readNext()) != null) {
                        Memo memo = new Memo();
                        for (i = 1; i < nextLine.length; i++) {
                            if (i == color) { // save color column
                                memo.setColor(Integer.parseInt(nextLine[i]));
                            } else if (i == date) {
                                memo.setDate(nextLine[i]);
                            } else if (i == memoText) {
                                memo.setMemoText(nextLine[i]);
                            } else if (i == updateTime) {
                                memo.setUpdateTime(TextUtils.isEmpty(nextLine[i]) ? 0 : Long.parseLong(nextLine[i]));
                            } else if (i == time) {
                                memo.setTime(nextLine[i]);
                            } else if (i == isArchived) {
                                // An empty IS_ARCHIVED still throws in this format, unlike in the
                                // nine- and ten-column formats.
                                memo.setArchived(Integer.parseInt(nextLine[i]) == 1);
                            } else if (i == memoTitle) {
                                memo.setMemoTitle(nextLine[i]);
                            }
                        }
                        SugarRecord.save(memo);
                    }
                    Constant.IS_REFRESH_REQUIRED = true;
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_import_success), Snackbar.LENGTH_LONG).show();

                } else if (nextLine.length == 9) {
                    // Nine-column header adds STARRED and position 8. Empty IS_ARCHIVED and
                    // STARRED values become false instead of throwing.
                    date = nextLine[1].equals("DATE") ? 1
                            : (nextLine[2].equals("DATE") ? 2
                            : (nextLine[3].equals("DATE") ? 3
                            : (nextLine[4].equals("DATE") ? 4
                            : (nextLine[5].equals("DATE") ? 5
                            : (nextLine[6].equals("DATE") ? 6
                            : (nextLine[7].equals("DATE") ? 7
                            : (nextLine[8].equals("DATE") ? 8
                            : defaultInt)))))));
                    memoText = nextLine[1].equals("MEMO_TEXT") ? 1
                            : (nextLine[2].equals("MEMO_TEXT") ? 2
                            : (nextLine[3].equals("MEMO_TEXT") ? 3
                            : (nextLine[4].equals("MEMO_TEXT") ? 4
                            : (nextLine[5].equals("MEMO_TEXT") ? 5
                            : (nextLine[6].equals("MEMO_TEXT") ? 6
                            : (nextLine[7].equals("MEMO_TEXT") ? 7
                            : (nextLine[8].equals("MEMO_TEXT") ? 8 : defaultInt)))))));
                    time = nextLine[1].equals("TIME") ? 1
                            : (nextLine[2].equals("TIME") ? 2
                            : (nextLine[3].equals("TIME") ? 3
                            : (nextLine[4].equals("TIME") ? 4
                            : (nextLine[5].equals("TIME") ? 5
                            : (nextLine[6].equals("TIME") ? 6
                            : (nextLine[7].equals("TIME") ? 7
                            : (nextLine[8].equals("TIME") ? 8 : defaultInt)))))));
                    updateTime = nextLine[1].equals("UPDATE_TIME") ? 1
                            : (nextLine[2].equals("UPDATE_TIME") ? 2
                            : (nextLine[3].equals("UPDATE_TIME") ? 3
                            : (nextLine[4].equals("UPDATE_TIME") ? 4
                            : (nextLine[5].equals("UPDATE_TIME") ? 5
                            : (nextLine[6].equals("UPDATE_TIME") ? 6
                            : (nextLine[7].equals("UPDATE_TIME") ? 7
                            : (nextLine[8].equals("UPDATE_TIME") ? 8 : defaultInt)))))));
                    color = nextLine[1].equals("COLOR") ? 1
                            : (nextLine[2].equals("COLOR") ? 2
                            : (nextLine[3].equals("COLOR") ? 3
                            : (nextLine[4].equals("COLOR") ? 4
                            : (nextLine[5].equals("COLOR") ? 5
                            : (nextLine[6].equals("COLOR") ? 6
                            : (nextLine[7].equals("COLOR") ? 7
                            : (nextLine[8].equals("COLOR") ? 8 : defaultInt)))))));
                    isArchived = nextLine[1].equals("IS_ARCHIVED") ? 1
                            : (nextLine[2].equals("IS_ARCHIVED") ? 2
                            : (nextLine[3].equals("IS_ARCHIVED") ? 3
                            : (nextLine[4].equals("IS_ARCHIVED") ? 4
                            : (nextLine[5].equals("IS_ARCHIVED") ? 5
                            : (nextLine[6].equals("IS_ARCHIVED") ? 6
                            : (nextLine[7].equals("IS_ARCHIVED") ? 7
                            : (nextLine[8].equals("IS_ARCHIVED") ? 8 : defaultInt)))))));
                    memoTitle = nextLine[1].equals("MEMO_TITLE") ? 1
                            : (nextLine[2].equals("MEMO_TITLE") ? 2
                            : (nextLine[3].equals("MEMO_TITLE") ? 3
                            : (nextLine[4].equals("MEMO_TITLE") ? 4
                            : (nextLine[5].equals("MEMO_TITLE") ? 5
                            : (nextLine[6].equals("MEMO_TITLE") ? 6
                            : (nextLine[7].equals("MEMO_TITLE") ? 7
                            : (nextLine[8].equals("MEMO_TITLE") ? 8 : defaultInt)))))));
                    isStarred = nextLine[1].equals("STARRED") ? 1
                            : (nextLine[2].equals("STARRED") ? 2
                            : (nextLine[3].equals("STARRED") ? 3
                            : (nextLine[4].equals("STARRED") ? 4
                            : (nextLine[5].equals("STARRED") ? 5
                            : (nextLine[6].equals("STARRED") ? 6
                            : (nextLine[7].equals("STARRED") ? 7
                            : (nextLine[8].equals("STARRED") ? 8 : defaultInt)))))));
                    while ((nextLine = reader.readNext()) != null) {
                        Memo memo = new Memo();
                        for (i = 1; i < nextLine.length; i++) {
                            if (i == color) { // save color column
                                memo.setColor(Integer.parseInt(nextLine[i]));
                            } else if (i == date) {
                                memo.setDate(nextLine[i]);
                            } else if (i == memoText) {
                                memo.setMemoText(nextLine[i]);
                            } else if (i == updateTime) {
                                memo.setUpdateTime(TextUtils.isEmpty(nextLine[i]) ? 0 : Long.parseLong(nextLine[i]));
                            } else if (i == time) {
                                memo.setTime(nextLine[i]);
                            } else if (i == isArchived) {
                                if (TextUtils.isEmpty(nextLine[i])) memo.setArchived(false);
                                else memo.setArchived(Integer.parseInt(nextLine[i]) == 1);
                            } else if (i == memoTitle) {
                                memo.setMemoTitle(nextLine[i]);
                            } else if (i == isStarred) {
                                if (TextUtils.isEmpty(nextLine[i])) memo.setStarred(false);
                                else memo.setStarred(Integer.parseInt(nextLine[i]) == 1);
                            }
                        }
                        SugarRecord.save(memo);
                    }
                    Constant.IS_REFRESH_REQUIRED = true;
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_import_success), Snackbar.LENGTH_LONG).show();

                } else if (nextLine.length == 10) {
                    // Ten-column header adds IS_SECURE and matches what writeToExportedCSVFile
                    // writes: ID, MEMO_TEXT, MEMO_TITLE, DATE, TIME, UPDATE_TIME, COLOR,
                    // IS_ARCHIVED, STARRED, IS_SECURE. That order gives memoText 1, memoTitle 2,
                    // date 3, time 4, updateTime 5, color 6, isArchived 7, isStarred 8 and
                    // isSecure 9.
                    date = nextLine[1].equals("DATE") ? 1
                            : (nextLine[2].equals("DATE") ? 2
                            : (nextLine[3].equals("DATE") ? 3
                            : (nextLine[4].equals("DATE") ? 4
                            : (nextLine[5].equals("DATE") ? 5
                            : (nextLine[6].equals("DATE") ? 6
                            : (nextLine[7].equals("DATE") ? 7
                            : (nextLine[8].equals("DATE") ? 8
                            : (nextLine[9].equals("DATE") ? 9 : defaultInt))))))));
                    memoText = nextLine[1].equals("MEMO_TEXT") ? 1
                            : (nextLine[2].equals("MEMO_TEXT") ? 2
                            : (nextLine[3].equals("MEMO_TEXT") ? 3
                            : (nextLine[4].equals("MEMO_TEXT") ? 4
                            : (nextLine[5].equals("MEMO_TEXT") ? 5
                            : (nextLine[6].equals("MEMO_TEXT") ? 6
                            : (nextLine[7].equals("MEMO_TEXT") ? 7
                            : (nextLine[8].equals("MEMO_TEXT") ? 8
                            : (nextLine[9].equals("MEMO_TEXT") ? 9 : defaultInt))))))));
                    time = nextLine[1].equals("TIME") ? 1
                            : (nextLine[2].equals("TIME") ? 2
                            : (nextLine[3].equals("TIME") ? 3
                            : (nextLine[4].equals("TIME") ? 4
                            : (nextLine[5].equals("TIME") ? 5
                            : (nextLine[6].equals("TIME") ? 6
                            : (nextLine[7].equals("TIME") ? 7
                            : (nextLine[8].equals("TIME") ? 8
                            : (nextLine[9].equals("TIME") ? 9 : defaultInt))))))));
                    updateTime = nextLine[1].equals("UPDATE_TIME") ? 1
                            : (nextLine[2].equals("UPDATE_TIME") ? 2
                            : (nextLine[3].equals("UPDATE_TIME") ? 3
                            : (nextLine[4].equals("UPDATE_TIME") ? 4
                            : (nextLine[5].equals("UPDATE_TIME") ? 5
                            : (nextLine[6].equals("UPDATE_TIME") ? 6
                            : (nextLine[7].equals("UPDATE_TIME") ? 7
                            : (nextLine[8].equals("UPDATE_TIME") ? 8
                            : (nextLine[9].equals("UPDATE_TIME") ? 9 : defaultInt))))))));
                    color = nextLine[1].equals("COLOR") ? 1
                            : (nextLine[2].equals("COLOR") ? 2
                            : (nextLine[3].equals("COLOR") ? 3
                            : (nextLine[4].equals("COLOR") ? 4
                            : (nextLine[5].equals("COLOR") ? 5
                            : (nextLine[6].equals("COLOR") ? 6
                            : (nextLine[7].equals("COLOR") ? 7
                            : (nextLine[8].equals("COLOR") ? 8
                            : (nextLine[9].equals("COLOR") ? 9 : defaultInt))))))));
                    isArchived = nextLine[1].equals("IS_ARCHIVED") ? 1
                            : (nextLine[2].equals("IS_ARCHIVED") ? 2
                            : (nextLine[3].equals("IS_ARCHIVED") ? 3
                            : (nextLine[4].equals("IS_ARCHIVED") ? 4
                            : (nextLine[5].equals("IS_ARCHIVED") ? 5
                            : (nextLine[6].equals("IS_ARCHIVED") ? 6
                            : (nextLine[7].equals("IS_ARCHIVED") ? 7
                            : (nextLine[8].equals("IS_ARCHIVED") ? 8
                            : (nextLine[9].equals("IS_ARCHIVED") ? 9 : defaultInt))))))));
                    memoTitle = nextLine[1].equals("MEMO_TITLE") ? 1
                            : (nextLine[2].equals("MEMO_TITLE") ? 2
                            : (nextLine[3].equals("MEMO_TITLE") ? 3
                            : (nextLine[4].equals("MEMO_TITLE") ? 4
                            : (nextLine[5].equals("MEMO_TITLE") ? 5
                            : (nextLine[6].equals("MEMO_TITLE") ? 6
                            : (nextLine[7].equals("MEMO_TITLE") ? 7
                            : (nextLine[8].equals("MEMO_TITLE") ? 8
                            : (nextLine[9].equals("MEMO_TITLE") ? 9 : defaultInt))))))));
                    isStarred = nextLine[1].equals("STARRED") ? 1
                            : (nextLine[2].equals("STARRED") ? 2
                            : (nextLine[3].equals("STARRED") ? 3
                            : (nextLine[4].equals("STARRED") ? 4
                            : (nextLine[5].equals("STARRED") ? 5
                            : (nextLine[6].equals("STARRED") ? 6
                            : (nextLine[7].equals("STARRED") ? 7
                            : (nextLine[8].equals("STARRED") ? 8
                            : (nextLine[9].equals("STARRED") ? 9 : defaultInt))))))));
                    isSecure = nextLine[1].equals("IS_SECURE") ? 1
                            : (nextLine[2].equals("IS_SECURE") ? 2
                            : (nextLine[3].equals("IS_SECURE") ? 3
                            : (nextLine[4].equals("IS_SECURE") ? 4
                            : (nextLine[5].equals("IS_SECURE") ? 5
                            : (nextLine[6].equals("IS_SECURE") ? 6
                            : (nextLine[7].equals("IS_SECURE") ? 7
                            : (nextLine[8].equals("IS_SECURE") ? 8
                            : (nextLine[9].equals("IS_SECURE") ? 9 : defaultInt))))))));
                    while ((nextLine = reader.readNext()) != null) {
                        Memo memo = new Memo();
                        for (i = 1; i < nextLine.length; i++) {
                            if (i == color) { // save color column
                                // COLOR is parsed without an emptiness check in every format, so a
                                // row with a blank color ends the import at that row.
                                memo.setColor(Integer.parseInt(nextLine[i]));
                            } else if (i == date) {
                                // DATE, TIME and MEMO_TEXT are stored as the raw strings, without
                                // any format check.
                                memo.setDate(nextLine[i]);
                            } else if (i == memoText) {
                                memo.setMemoText(nextLine[i]);
                            } else if (i == updateTime) {
                                memo.setUpdateTime(TextUtils.isEmpty(nextLine[i]) ? 0 : Long.parseLong(nextLine[i]));
                            } else if (i == time) {
                                memo.setTime(nextLine[i]);
                            } else if (i == isArchived) {
                                if (TextUtils.isEmpty(nextLine[i])) memo.setArchived(false);
                                else memo.setArchived(Integer.parseInt(nextLine[i]) == 1);
                            } else if (i == memoTitle) {
                                memo.setMemoTitle(nextLine[i]);
                            } else if (i == isStarred) {
                                if (TextUtils.isEmpty(nextLine[i])) memo.setStarred(false);
                                else memo.setStarred(Integer.parseInt(nextLine[i]) == 1);
                            } else if (i == isSecure) {
                                // An empty IS_SECURE value is saved as false. Otherwise only the
                                // value 1 marks the memo secure.
                                if (TextUtils.isEmpty(nextLine[i])) memo.setSecure(false);
                                else memo.setSecure(Integer.parseInt(nextLine[i]) == 1);
                            }
                        }
                        SugarRecord.save(memo);
                    }
                    Constant.IS_REFRESH_REQUIRED = true;
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_import_success), Snackbar.LENGTH_LONG).show();

                } else {
                    // Any other header width, including fewer than six fields, is rejected with
                    // the CSV-format snackbar before any memo is saved.
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_import_fail_csv), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ie) {
                try {
                    // The inner catch covers errors while parsing and saving. If logging itself
                    // throws, the nested catch still shows the same failure snackbar.
                    Utils.logError("Import_Failed", ie.getMessage());
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_import_fail), Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_import_fail), Snackbar.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            // The outer catch covers failures before the reader exists, such as creating the temp
            // file or copying the picked stream into it.
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_import_fail), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the chosen document for writing and dumps the MEMO table through a fresh SugarDb read
     * handle: the header first, then one line per row. The column order is the one importDb's
     * ten-column branch expects.
     */
    private void writeToExportedCSVFile(Uri uri) {
        try {
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
            FileWriter fileWriter = new FileWriter(pfd.getFileDescriptor());
            CSVWriter writer = new CSVWriter(fileWriter);
            SugarDb sugarDb = new SugarDb(this);
            SQLiteDatabase database = sugarDb.getReadableDatabase();
            Cursor curCSV = database.query("MEMO",
                    new String[]{"ID", "MEMO_TEXT",
                            "MEMO_TITLE", "DATE", "TIME",
                            "UPDATE_TIME", "COLOR", "IS_ARCHIVED", "STARRED", "IS_SECURE"},
                    null, null, null, null, null);
            // The cursor's column names are the requested projection, so the header holds exactly
            // the ten names above, in that order.
            writer.writeNext(curCSV.getColumnNames());
            while (curCSV.moveToNext()) {
                // Every column is read with getString, so numbers such as COLOR and UPDATE_TIME
                // are written as decimal text. importDb parses them back with Integer.parseInt and
                // Long.parseLong.
                String arrStr[] = {curCSV.getString(0),
                        curCSV.getString(1),
                        curCSV.getString(2),
                        curCSV.getString(3),
                        curCSV.getString(4),
                        curCSV.getString(5),
                        curCSV.getString(6),
                        curCSV.getString(7),
                        curCSV.getString(8),
                        curCSV.getString(9)};

                writer.writeNext(arrStr);
            }
            // The writer is closed first, which flushes the buffered CSV text through the
            // FileWriter to the document's descriptor. The cursor and the descriptor are closed
            // after that.
            writer.close();
            curCSV.close();
            pfd.close();
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_export_success), Snackbar.LENGTH_LONG).show();
        } catch (Exception sqlEx) {
            // Any failure, whether opening the document, querying or writing, is logged and
            // reported with the export-failed snackbar.
            Utils.logError("Export_Failed", sqlEx.getMessage());
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_export_fail), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the system to create a text/csv document with a suggested name. The result arrives
     * under EXPORT_CSV_FILE.
     */
    private void export() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh_mm", Locale.getDefault());
        // The suggested name is Memo_, then day-month-year, an underscore and a 12-hour hh_mm
        // time. Because the clock is 12-hour, 15:05 and 03:05 both give "03_05". The user can
        // change the name in the dialog.
        intent.putExtra(Intent.EXTRA_TITLE, "Memo_" + dateFormat.format(date) + "_" + timeFormat.format(date) + ".csv");
        startActivityForResult(intent, EXPORT_CSV_FILE);
    }

    /**
     * Same create-document flow as export, but with any MIME type and a .bak suggested name. The
     * result arrives under EXPORT_BAK_FILE and is written by writeToExportedBAKFile.
     */
    public void exportDB() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh_mm", Locale.getDefault());
        intent.putExtra(Intent.EXTRA_TITLE, "Memo_" + dateFormat.format(date) + "_" + timeFormat.format(date) + ".bak");
        startActivityForResult(intent, EXPORT_BAK_FILE);
    }

    /**
     * Copies memo.db byte for byte into the chosen document inside an AsyncTask, with a
     * non-cancellable progress dialog shown during the copy. The restore flow in onActivityResult
     * accepts the resulting file when its name ends in bak.
     */
    public void writeToExportedBAKFile(Context context, Uri uri) {
        try {
            new AsyncTask<Void, Void, Void>() {
                ProgressDialog pd;

                @Override
                protected void onPreExecute() {
                    pd = ProgressDialog
                            .show(context,
                                    getString(R.string.dialog_please_wait),
                                    getString(R.string.dialog_backing_up),
                                    false, false);
                }

                @Override
                protected Void doInBackground(Void... arg0) {
                    try {
                        // The database file is read as it currently is on disk; nothing here
                        // closes or pauses Sugar first.
                        File dbFile = context.getDatabasePath("memo.db");
                        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
                        FileInputStream fis = new FileInputStream(dbFile);

                        FileChannel src = fis.getChannel();
                        FileChannel dst = new FileOutputStream(pfd.getFileDescriptor()).getChannel();

                        // The copy starts at position 0 of the destination and asks for as many
                        // bytes as the source size read at this moment.
                        dst.transferFrom(src, 0, src.size());

                        src.close();
                        dst.close();
                        pfd.close();
                        Snackbar.make(((Activity) context).findViewById(android.R.id.content), getString(R.string.snackbar_backup_success), Snackbar.LENGTH_LONG).show();
                    } catch (Exception e) {
                        // A failure to open either side or to copy shows the backup-failed
                        // snackbar and logs the message. doInBackground still returns normally, so
                        // onPostExecute still dismisses the dialog.
                        Snackbar.make(((Activity) context).findViewById(android.R.id.content), getString(R.string.snackbar_backup_fail), Snackbar.LENGTH_LONG).show();
                        Utils.logError("Backup_Failed", e.getMessage());
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (pd != null) pd.dismiss();
                }
            }.execute();
        } catch (Exception e) {
            // This outer catch only covers creating and starting the task. Errors during the copy
            // are handled inside doInBackground.
            Utils.logError("Export_BAKFile_Fail", e.getMessage());
        }
    }
}
