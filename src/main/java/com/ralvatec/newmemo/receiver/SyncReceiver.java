/*
 * Backs up the database to Google Drive when the "G" sync alarm fires, after boot, or after the
 * app package is replaced. It first checks for a stored account and the G_SYNC switch, and calls
 * Utils.handleAlarm with request code 7701 and the G_SYNC_VALUE integer. It then builds a Drive
 * client from the last signed-in Google account and lists appDataFolder. If data.json exists it is
 * overwritten with convertDbToJson output; otherwise it is created and then filled.
 * connectGoogleClient must run before tryCreatingDbOnDrive because it is what sets
 * mDriveServiceHelper.
 */
package com.ralvatec.newmemo.receiver;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.sync.DriveServiceHelper;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Constant;
import com.ralvatec.newmemo.util.Utils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.Scopes;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SyncReceiver extends BroadcastReceiver {

    /**
     * Set only by connectGoogleClient; while it is null, tryCreatingDbOnDrive does nothing.
     */
    private DriveServiceHelper mDriveServiceHelper;
    /**
     * Must equal the name DriveServiceHelper.createFile gives the new file, or later runs would
     * not find it by name and would create another copy.
     */
    private static final String FILE_NAME = "data.json";

    @Override
    public void onReceive(Context context, Intent intent) {

        // With no stored account, handleAlarm is called with false for the same request code 7701,
        // and nothing is re-armed or uploaded.
        if (AppPreferenceManager.getString(Constant.GOOGLE_ACCOUNT_NEW) == null) {
            Utils.handleAlarm(context, 7701, false, AppPreferenceManager.getInteger(Constant.G_SYNC_VALUE), "G");
            return;
        }

        // The null check comes first so that a missing TYPE extra skips the equals call.
        if ((intent.getStringExtra("TYPE") != null && intent.getStringExtra("TYPE").equals("G"))
                || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {

            // G_SYNC defaults to false, so a user who never enabled sync gets no upload.
            if (AppPreferenceManager.getBoolean(Constant.G_SYNC)) {

                // On Android S and later, handleAlarm is skipped when exact alarms are not
                // permitted, but the upload at connectGoogleClient still runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
                    if (alarmManager.canScheduleExactAlarms()) {
                        Utils.handleAlarm(context, 7701, true, AppPreferenceManager.getInteger(Constant.G_SYNC_VALUE), "G");
                    }
                } else {
                    Utils.handleAlarm(context, 7701, true, AppPreferenceManager.getInteger(Constant.G_SYNC_VALUE), "G");
                }
                connectGoogleClient(context);
            }
        }

    }

    public void connectGoogleClient(Context context) {
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(context);
        // Both the stored account string and a cached Google sign-in are required; if either is
        // missing, the receiver does nothing further.
        if (AppPreferenceManager.getString(Constant.GOOGLE_ACCOUNT_NEW) != null && signInAccount != null) {
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(
                            context, Collections.singleton(Scopes.DRIVE_FILE));
            credential.setSelectedAccount(signInAccount.getAccount());
            Drive googleDriveService =
                    new Drive.Builder(
                            AndroidHttp.newCompatibleTransport(),
                            new GsonFactory(),
                            credential)
                            .setRootUrl(System.getProperty("newmemo.drive.url", Drive.DEFAULT_ROOT_URL))
                            .setApplicationName(context.getString(R.string.app_name))
                            .build();
            mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
            tryCreatingDbOnDrive();
        }
    }

    public void tryCreatingDbOnDrive() {
        if (mDriveServiceHelper != null) {
            final Map<String, String> existingFile = new HashMap<>();
            // The listing runs on the helper's single-thread executor, and with no executor given
            // the success listener runs on the main thread; no failure listener is attached, so a
            // failed listing stores nothing.
            mDriveServiceHelper.queryFiles()
                    .addOnSuccessListener(fileList -> {
                        for (File file : fileList.getFiles()) {
                            // If several files share a name, the later one in the listing
                            // overwrites the earlier id, so only that one is updated.
                            existingFile.put(file.getName(), file.getId());

                        }
                        if (existingFile.containsKey(FILE_NAME)) {
                            String fileId = existingFile.get(FILE_NAME);
                            // G_SYNC_DATE is written only after the upload succeeds, and it holds
                            // Date.toString() text rather than a number.
                            mDriveServiceHelper.saveFile(fileId, FILE_NAME, com.ralvatec.newmemo.util.Utils.convertDbToJson())
                                    .addOnSuccessListener(futureVoid -> AppPreferenceManager.setString(Constant.G_SYNC_DATE, new Date().toString()));
                        } else {
                            saveToDrive();
                        }

                    });

        }
    }

    private void saveToDrive() {
        // Creation and content upload are two separate calls; if the save fails after creation, an
        // empty data.json is left behind and will be found and overwritten next time.
        mDriveServiceHelper.createFile().addOnSuccessListener(fileId -> {
            mDriveServiceHelper.saveFile(fileId, FILE_NAME, com.ralvatec.newmemo.util.Utils.convertDbToJson())
                    .addOnSuccessListener(futureVoid -> {
                        AppPreferenceManager.setString(Constant.G_SYNC_DATE, new Date().toString());
                    });

        });

    }
}
