/*
 * Links a Google account for Drive access, uploads the local data as one JSON file, downloads it
 * back, and manages a periodic auto-sync alarm. onCreate reaches checkGoogleConnectivity, which
 * starts the sign-in activity in both of its branches. The result comes back through
 * onActivityResult to handleSignInResult, which stores the email, builds the Drive helper and
 * calls setVisibilityOfLayout to show the linked layout and wire the auto-sync controls. Sync and
 * fetch each ask for confirmation, then query Drive and either overwrite or create data.json, or
 * read it into the local database. State is shared through the preference keys GOOGLE_ACCOUNT_NEW,
 * G_SYNC, G_SYNC_VALUE and G_SYNC_DATE, plus the helper and the single progress dialog.
 */
package com.ralvatec.newmemo.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.sync.DriveServiceHelper;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Constant;
import com.ralvatec.newmemo.util.Utils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.util.Collections;
import java.util.HashMap;

public class SyncActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to route the sign-in result; other codes are only
     * passed on to super.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;
    /**
     * Drive file name for the export. Sync looks it up as an exact-case map key, while fetch
     * matches it ignoring case and also requires the application/json mime type.
     */
    private static final String FILE_NAME = "data.json";

    /**
     * Wraps the Drive service built for the signed-in account; every Drive call on this screen
     * goes through it.
     */
    private DriveServiceHelper mDriveServiceHelper;
    /**
     * Set together with signInOptions by requestSignIn; syncData needs both non-null, and
     * unlinkAccount uses this client to sign out.
     */
    private GoogleSignInClient client;
    private GoogleSignInOptions signInOptions;

    private CardView noAccountLinkedLayout;
    private LinearLayout accountLinkedLayout;
    private TextView accountName;
    /**
     * At most one progress dialog is tracked, because showProgressDialog dismisses the previous
     * one before replacing it.
     */
    private ProgressDialog pd;

    private AppCompatSpinner spinnerSyncInterval;
    private TextView syncStatus;
    private CheckBox syncCheckBox;
    private TextView lastSync;

    /**
     * Mirrors the checkbox state so onResume knows to re-check the exact-alarm permission when the
     * user comes back from system settings.
     */
    private boolean alarmStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_activity_layout);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.screen_drive));
        }
        adManagement(findViewById(R.id.adView));

        // syncCheckBox is only assigned after this call, so nothing reached from here may touch
        // it; the no-account path only calls checkAlarmPermission(false), which does not.
        setupAccountLayout();
        // Both auto-sync controls stay disabled until handleAutoSync runs for a linked account; it
        // enables the checkbox and ties the spinner to the checked state.
        findViewById(R.id.spinnerSyncInterval).setEnabled(false);
        syncCheckBox = findViewById(R.id.syncCheckBox);
        syncCheckBox.setEnabled(false);
        // In dark mode the three arrow icons are tinted white so they stay visible.
        if (Utils.isDarkMode(this)) {
            ((ImageView) findViewById(R.id.arrow1)).setColorFilter(ContextCompat.getColor(this,  android.R.color.white), PorterDuff.Mode.SRC_IN);
            ((ImageView) findViewById(R.id.arrow2)).setColorFilter(ContextCompat.getColor(this,  android.R.color.white), PorterDuff.Mode.SRC_IN);
            ((ImageView) findViewById(R.id.arrow3)).setColorFilter(ContextCompat.getColor(this,  android.R.color.white), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent resultData) {

        switch (requestCode) {

            case REQUEST_CODE_SIGN_IN:
                // A cancelled sign-in or one with no data is ignored, leaving the layout as it
                // was.
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private void handleSignInResult(Intent result) {
        // Both the success and failure listeners end in setVisibilityOfLayout, so the shown layout
        // always follows the stored account key.
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {

                            // Stored first, because setVisibilityOfLayout reads this key to choose
                            // the linked layout and enable auto sync.
                            AppPreferenceManager.setString("GOOGLE_ACCOUNT_NEW",googleAccount.getEmail());

                            // API calls use only the DRIVE_FILE scope, although requestSignIn also
                            // asks for DRIVE_APPDATA.
                            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                                    Collections.singleton(DriveScopes.DRIVE_FILE));
                            credential.setSelectedAccount(googleAccount.getAccount());
                            Drive googleDriveService =
                                    new Drive.Builder(
                                            AndroidHttp.newCompatibleTransport(),
                                            new GsonFactory(),
                                            credential)
                                            .setRootUrl(System.getProperty("newmemo.drive.url", Drive.DEFAULT_ROOT_URL))
                                            .setApplicationName(getString(R.string.app_name))
                                            .build();

                            // This is the only place the helper is assigned. While it is null,
                            // sync and fetch report the failed sign-in and readFile does nothing.
                            mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
                            setVisibilityOfLayout();
                            setAccountText(googleAccount.getEmail());
                        }
                )
                .addOnFailureListener(exception -> {
                    showMessage(getString(R.string.dialog_no_drive_signin));
                    // Clearing the key makes setVisibilityOfLayout show the unlinked card and
                    // cancel the alarm through checkAlarmPermission(false).
                    AppPreferenceManager.setString("GOOGLE_ACCOUNT_NEW", null);
                    setVisibilityOfLayout();
                });
    }

    public void showMessage(String message) {
        // Each message dismisses the progress dialog, so every async path ends the spinner by
        // calling this method.
        dismissProgressDialog();
        Utils.showSnackBar(findViewById(android.R.id.content), message);
    }

    public void syncData() {
        // Returns with no feedback until requestSignIn has built the options and the client.
        if (signInOptions == null || client == null)
            return;

        new MaterialDialog.Builder(this)
                .titleColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                .contentColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                .title(getString(R.string.g_sync_data_title))
                .content(getString(R.string.g_sync_desc))
                .positiveText(getString(R.string.ok_button))
                .negativeText(getString(R.string.cancel_button))
                .onPositive((dialog, which) -> {
                    showProgressDialog(getString(R.string.syncing));
                    // With auto sync on, a manual sync also reschedules the alarm, or on Android
                    // 12+ without the exact-alarm permission sends the user to grant it.
                    if(AppPreferenceManager.getBoolean("G_SYNC"))
                        checkAlarmPermission(true);
                    // The progress dialog stays up until one of this call's callbacks reaches
                    // showMessage.
                    tryCreatingDbOnDrive();
                })
                .show();
    }

    public void googleSetup() {
        requestSignIn();
    }

    /** Start sign in activity. */
    public void connectGoogleClient() {
        requestSignIn();
    }

    /** Start sign in activity. */
    private void requestSignIn() {
        signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .requestScopes(new Scope(DriveScopes.DRIVE_APPDATA))
                        .build();
        client = GoogleSignIn.getClient(this, signInOptions);
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    public void tryCreatingDbOnDrive() {
        // Check if the user is signed in and the DriveServiceHelper is initialized.
        if (mDriveServiceHelper != null) {
            // Maps each file name to its id; when names repeat, the id listed last wins.
            HashMap<String, String> storedFileNames = new HashMap<>();
            mDriveServiceHelper
                    .queryFiles()
                    .addOnSuccessListener(fileList -> {
                        for (File file : fileList.getFiles()) {
                            storedFileNames.put(file.getName(), file.getId());
                        }
                        // An existing data.json is overwritten in place; otherwise saveToDrive
                        // first creates a new file and then writes to it.
                        if(storedFileNames.containsKey(FILE_NAME)) {
                            String fileId = storedFileNames.get(FILE_NAME);
                            mDriveServiceHelper.saveFile(fileId, FILE_NAME, Utils.convertDbToJson())
                                    .addOnSuccessListener((_void) -> {
                                        // Stored as Date.toString() text, which updateTimeStamp
                                        // and handleSyncStatusText display unchanged.
                                        AppPreferenceManager.setString("G_SYNC_DATE", new java.util.Date().toString());
                                        updateTimeStamp();
                                        showMessage(getString(R.string.g_device_synced));
                                    })
                                    .addOnFailureListener(e -> showMessage(getString(R.string.g_unable_to_save_file)));
                        }
                        else
                            saveToDrive();
                    })
                    .addOnFailureListener(exception ->
                            showMessage(getString(R.string.g_unable_to_read_file)));
        } else
            showMessage(getString(R.string.dialog_no_drive_signin));
    }

    /**
     * Unlike syncData, there is no check on the sign-in client here; the helper is checked only
     * once the user confirms.
     */
    public void fetchData(){
        new MaterialDialog.Builder(this)
                .titleColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                .contentColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                .title(getString(R.string.g_fetch_data_title))
                .content(getString(R.string.g_fetch_desc))
                .positiveText(getString(R.string.ok_button))
                .negativeText(getString(R.string.cancel_button))
                .onPositive((dialog, which) -> {
                    showProgressDialog(getString(R.string.fetching));
                    if (mDriveServiceHelper != null) {
                        mDriveServiceHelper
                                .queryFiles()
                                .addOnSuccessListener(fileList -> {
                                    // An empty list gets the no-file message. A non-empty list
                                    // with no matching file only dismisses the spinner and shows
                                    // no message.
                                    if(fileList.getFiles().size()>0) {
                                        for (File file : fileList.getFiles()) {
                                            // A file needs both the name, in any case, and the
                                            // JSON mime type; the first match wins and the loop
                                            // stops.
                                            if (file.getName().equalsIgnoreCase(FILE_NAME) && file.getMimeType().equalsIgnoreCase("application/json")) {
                                                readFile(file.getId());
                                                break;
                                            }
                                        }
                                        // Dismissed as soon as the read starts, not when it ends;
                                        // readFile's callbacks show the outcome.
                                        dismissProgressDialog();
                                    }
                                    else
                                        showMessage(getString(R.string.g_no_file_found));
                                })
                                .addOnFailureListener(exception ->
                                        showMessage(getString(R.string.g_unable_to_read_file)));
                    } else
                        showMessage(getString(R.string.dialog_no_drive_signin));
                })
                .show();
    }

    private void readFile(String fileId) {
        // Does nothing at all if no helper exists.
        if (mDriveServiceHelper != null) {
            mDriveServiceHelper.readFile(fileId)
                    .addOnSuccessListener(nameAndContent -> {
                        String name = nameAndContent.first;
                        String content = nameAndContent.second;
                        if (content != null) {
                            // Local data is only replaced when content came back non-null. An
                            // import that stopped at an unreadable note says so.
                            boolean imported = Utils.convertJsontoDb(content);
                            // Raised whether or not the import finished, since the local data may
                            // already have been rewritten.
                            Constant.IS_REFRESH_REQUIRED = true;
                            showMessage(getString(imported ? R.string.g_device_updated : R.string.g_unable_to_read_file));
                        }
                        else{
                            dismissProgressDialog();
                            showMessage(getString(R.string.g_unable_to_read_file));
                        }
                    })
                    .addOnFailureListener(exception ->
                            showMessage(getString(R.string.g_unable_to_read_file)));
        }
    }

    /**
     * Unlinking happens only after the user confirms this dialog.
     */
    public void clearAccount() {
        new MaterialDialog.Builder(this)
                .title(getString(R.string.g_unlink_title))
                .content(getString(R.string.g_unlink_desc))
                .titleColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                .contentColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                .positiveText(getString(R.string.ok_button))
                .negativeText(getString(R.string.cancel_button))
                .onPositive((dialog, which) -> unlinkAccount())
                .show();
    }

    private void unlinkAccount(){
        // Has no effect when no client exists. The key is cleared before setVisibilityOfLayout so
        // the unlinked card shows and the alarm is cancelled; G_SYNC is reset so auto sync starts
        // off if the account is linked again.
        if(client != null){
            AppPreferenceManager.setString("GOOGLE_ACCOUNT_NEW", null);
            AppPreferenceManager.setBoolean("G_SYNC", false);
            setVisibilityOfLayout();
            client.signOut();
        }
    }

    /**
     * Runs in two steps: createFile yields an id, then saveFile writes the name and JSON into it,
     * and each step has its own failure message. Only called from tryCreatingDbOnDrive after its
     * helper null check.
     */
    private void saveToDrive(){
        mDriveServiceHelper
                .createFile()
                .addOnSuccessListener(fileId ->
                        mDriveServiceHelper.saveFile(fileId,FILE_NAME, Utils.convertDbToJson())
                                .addOnSuccessListener((_void ->{
                                    AppPreferenceManager.setString("G_SYNC_DATE", new java.util.Date().toString());
                                    updateTimeStamp();
                                    showMessage(getString(R.string.g_device_synced));
                                }))
                                .addOnFailureListener(e -> showMessage(getString(R.string.g_unable_to_save_file))))
                .addOnFailureListener(exception ->
                        showMessage(getString(R.string.g_unable_to_create_file)));
    }

    /**
     * Dismissing first keeps an older dialog from being orphaned when pd is reassigned.
     */
    private void showProgressDialog(String message) {
        dismissProgressDialog();
        pd = new ProgressDialog(SyncActivity.this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(message);
        pd.show();
    }

    public void dismissProgressDialog() {
        if (pd != null && pd.isShowing())
            pd.dismiss();
    }

    /**
     * Shows a static info dialog about Google Drive with its icon; it does not change any state.
     */
    public void showInfo(boolean syncLayout) {
        new MaterialDialog.Builder(this)
                .titleColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                .contentColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                .title(getString(R.string.google_drive_title))
                .icon(getResources().getDrawable(R.drawable.drive))
                .content(getText(R.string.google_drive_content))
                .positiveText(getString(R.string.ok_button))
                .show();
    }

    public void updateTimeStamp() {
        // Looked up again on each call because this can run from setupAccountLayout before
        // handleAutoSync has assigned the field.
        lastSync = findViewById(R.id.lastSync);
        lastSync.setText(getString(R.string.g_drive_last_sync, (AppPreferenceManager.getStringSync("G_SYNC_DATE"))));
    }

    /**
     * Routes clicks on five views to onClick, then shows the last sync time and starts the account
     * check.
     */
    private void setupAccountLayout() {
        noAccountLinkedLayout = findViewById(R.id.no_account_link_setup);
        noAccountLinkedLayout.setOnClickListener(this);
        CardView syncLayout = findViewById(R.id.syncdata_cardview);
        syncLayout.setOnClickListener(this);
        CardView readLayout = findViewById(R.id.fetchdata_cardview);
        readLayout.setOnClickListener(this);
        CardView cleanLayout = findViewById(R.id.deleteaccount_cardview);
        cleanLayout.setOnClickListener(this);
        accountLinkedLayout = findViewById(R.id.account_link_setup);
        accountName = findViewById(R.id.accountName);
        View info = findViewById(R.id.google_info);
        info.setOnClickListener(this);
        updateTimeStamp();
        checkGoogleConnectivity();
    }

    /**
     * Runs every time setVisibilityOfLayout finds a linked account, registering the listeners
     * again on each run.
     */
    private void handleAutoSync() {

        syncCheckBox.setEnabled(true);
        spinnerSyncInterval = findViewById(R.id.spinnerSyncInterval);
        // The spinner position is the stored interval index; the same number is mapped to labels
        // in handleSyncStatusText and passed to Utils.handleAlarm.
        spinnerSyncInterval.setSelection(AppPreferenceManager.getInteger("G_SYNC_VALUE"));
        syncStatus = findViewById(R.id.syncStatus);
        lastSync = findViewById(R.id.lastSync);

        // On the first run the checked-change listener is not registered yet, so restoring the
        // saved state does not rewrite preferences or alarms.
        syncCheckBox.setChecked(AppPreferenceManager.getBoolean("G_SYNC"));
        alarmStarted = AppPreferenceManager.getBoolean("G_SYNC");
        spinnerSyncInterval.setEnabled(syncCheckBox.isChecked());
        handleSyncStatusText();

        syncCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppPreferenceManager.setBoolean("G_SYNC", isChecked);
            spinnerSyncInterval.setEnabled(isChecked);
            // false cancels through Utils.handleAlarm; true schedules, or on Android 12+ without
            // permission turns G_SYNC off and opens the exact-alarm settings.
            checkAlarmPermission(isChecked);
            // Set to the user's choice even if the permission check just turned G_SYNC off, so
            // onResume re-checks after the user returns from settings.
            alarmStarted = isChecked;
            handleSyncStatusText();
        });

        spinnerSyncInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Saved before scheduling so checkAlarmPermission reads the new interval.
                AppPreferenceManager.setInteger("G_SYNC_VALUE", position);
                alarmStarted = syncCheckBox.isChecked();
                // While auto sync is off, a new selection only stores the interval.
                if (syncCheckBox.isChecked())
                    checkAlarmPermission(true);
                handleSyncStatusText();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void handleSyncStatusText() {
        if (AppPreferenceManager.getBoolean("G_SYNC")) {
            String interval;
            // Index to label: 1 is 1 Hour, 2 is 5 Hours, 3 is 12 Hours, 4 is 24 Hours; 0 or any
            // other value shows 30 Mins. For example, a stored 3 gives 12 Hours.
            switch (AppPreferenceManager.getInteger("G_SYNC_VALUE")){
                case 1:
                    interval = "1 Hour";
                    break;
                case 2:
                    interval = "5 Hours";
                    break;
                case 3:
                    interval = "12 Hours";
                    break;
                case 4:
                    interval = "24 Hours";
                    break;
                default:
                    interval = "30 Mins";
            }
            // Needs syncStatus and lastSync already assigned, which only handleAutoSync does.
            syncStatus.setText(getString(R.string.g_drive_auth_sync_enabled, interval));
            syncStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        } else {
            syncStatus.setText(getString(R.string.g_drive_auto_sync_disabled));
            syncStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }
        lastSync.setText(getString(R.string.g_drive_last_sync, (AppPreferenceManager.getStringSync("G_SYNC_DATE"))));
    }

    private void checkGoogleConnectivity() {
        // A null key means no linked account; both branches start the sign-in activity.
        if (AppPreferenceManager.getString("GOOGLE_ACCOUNT_NEW") == null) {

            noAccountLinkedLayout.setVisibility(View.VISIBLE);
            accountLinkedLayout.setVisibility(View.GONE);
            // With no account, any scheduled sync alarm is cancelled.
            checkAlarmPermission(false);

            connectGoogleClient();

        } else {

            noAccountLinkedLayout.setVisibility(View.GONE);
            accountLinkedLayout.setVisibility(View.VISIBLE);
            // Shows the stored email right away; the auto-sync controls wait until the sign-in
            // result calls setVisibilityOfLayout.
            accountName.setText(AppPreferenceManager.getString("GOOGLE_ACCOUNT_NEW"));

            connectGoogleClient();
        }
    }

    public void setVisibilityOfLayout() {

        // Looked up again so this also works when called from sign-in callbacks.
        noAccountLinkedLayout = findViewById(R.id.no_account_link_setup);
        accountLinkedLayout = findViewById(R.id.account_link_setup);

        if (AppPreferenceManager.getString("GOOGLE_ACCOUNT_NEW") == null) {
            noAccountLinkedLayout.setVisibility(View.VISIBLE);
            accountLinkedLayout.setVisibility(View.GONE);
            checkAlarmPermission(false);
        }
        else {
            noAccountLinkedLayout.setVisibility(View.GONE);
            accountLinkedLayout.setVisibility(View.VISIBLE);
            handleAutoSync();
        }
    }

    public void setAccountText(String content) {
        accountName.setText(content);
    }

    @Override
    public void onClick(View view) {
        // Separate checks, but a view has one id, so at most one action runs per click.
        if (view.getId() == R.id.no_account_link_setup) {
            googleSetup();
        }

        if (view.getId() == R.id.syncdata_cardview) {
            syncData();
        }

        if (view.getId() == R.id.fetchdata_cardview) {
            fetchData();
        }

        if (view.getId() == R.id.deleteaccount_cardview){
            clearAccount();
        }

        if (view.getId() == R.id.google_info) {
            showInfo(true);
        }
    }

    private void checkAlarmPermission(boolean enabled) {
        // The permission is checked only when enabling on Android 12+; disabling, and older
        // versions, go straight to Utils.handleAlarm.
        if(enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            AlarmManager alarmManager = getSystemService(AlarmManager.class);
            // The same id 7701 and tag "G" are used in every handleAlarm call, so scheduling and
            // cancelling act on the same alarm.
            if (alarmManager.canScheduleExactAlarms())
                Utils.handleAlarm(this,
                        7701, true, AppPreferenceManager.getInteger("G_SYNC_VALUE"), "G");
            else {
                // Without permission, auto sync is switched off. Unchecking fires the checkbox
                // listener if it is registered and the state changes, which cancels the alarm and
                // updates the status text before the settings screen opens.
                AppPreferenceManager.setBoolean("G_SYNC", false);
                syncCheckBox.setChecked(AppPreferenceManager.getBoolean("G_SYNC"));
                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
            }
        } else {
            Utils.handleAlarm(this,
                    7701, enabled, AppPreferenceManager.getInteger("G_SYNC_VALUE"), "G");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return from settings, a granted permission schedules the alarm; otherwise auto sync
        // is turned off and a snackbar offers this app's details page.
        if(alarmStarted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = getSystemService(AlarmManager.class);
            if (alarmManager.canScheduleExactAlarms())
                Utils.handleAlarm(this,
                        7701, true, AppPreferenceManager.getInteger("G_SYNC_VALUE"), "G");
            else {
                AppPreferenceManager.setBoolean("G_SYNC", false);
                syncCheckBox.setChecked(AppPreferenceManager.getBoolean("G_SYNC"));
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_alarm_permission), Snackbar.LENGTH_LONG).setAction(getString(R.string.home_settings),
                        view -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package URI for this app, so the settings intent opens its own
                            // details page.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }).show();
            }
        }
    }
}
