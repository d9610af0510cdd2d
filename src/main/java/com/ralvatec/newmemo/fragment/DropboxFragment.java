/*
 * Dropbox backup settings page. It links an account through Dropbox OAuth, shows the account
 * email, downloads a backup into the database, uploads the database as a JSON file, and unlinks.
 * The token and account email live in AppPreferenceManager. onResume saves a token returned by
 * OAuth, initialises DropboxClientFactory and loads the email, while setupAccountLayout switches
 * between the link card and the linked controls. An auto-sync checkbox and interval spinner store
 * D_SYNC and D_SYNC_VALUE and schedule or cancel an alarm through Utils.handleAlarm with code 7702
 * and tag "D". uploadFile and clearAccount pass that same code and tag.
 */
package com.ralvatec.newmemo.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.SyncActivity;
import com.ralvatec.newmemo.sync.DownloadFile;
import com.ralvatec.newmemo.sync.DropboxClientFactory;
import com.ralvatec.newmemo.sync.GetCurrentAccountTask;
import com.ralvatec.newmemo.sync.UploadFile;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Constant;
import com.ralvatec.newmemo.util.Utils;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.users.FullAccount;

import java.io.FileOutputStream;
import java.util.Date;

public class DropboxFragment extends BaseFragment implements View.OnClickListener {

    private TextView accountName;
    private CardView fetchData, syncData, unlinkAccount;
    /**
     * Root view set in onCreateView; updateTimeStamp and clearAccount look up child views from it,
     * so they need onCreateView to have run first.
     */
    private View view;
    /**
     * Stays true until the spinner's first onItemSelected; that call only clears the flag, so the
     * stored interval is not rewritten and the alarm is not rescheduled.
     */
    private Boolean mIsSpinnerFirstCall = true;
    private AppCompatSpinner spinnerSyncInterval;
    private TextView lastSync, syncStatus;
    private CardView noDropboxAccountLinked;
    private LinearLayout dropboxAccountLinked;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_dropbox, container, false);
        noDropboxAccountLinked = (CardView) view.findViewById(R.id.no_dropbox_account_link_setup);
        dropboxAccountLinked = (LinearLayout) view.findViewById(R.id.dropbox_account_link_setup);
        unlinkAccount = (CardView) view.findViewById(R.id.unlinkDropboxAccount);
        fetchData = (CardView) view.findViewById(R.id.fetchData);
        syncData = (CardView) view.findViewById(R.id.syncData);
        accountName = (TextView) view.findViewById(R.id.accountName);
        noDropboxAccountLinked.setOnClickListener(this);
        unlinkAccount.setOnClickListener(this);
        syncData.setOnClickListener(this);
        fetchData.setOnClickListener(this);
        view.findViewById(R.id.dropbox_info).setOnClickListener(this);
        // handleAutoSync must come first because it finds the syncStatus and lastSync views that
        // the status text uses.
        handleAutoSync();
        updateTimeStamp();
        return view;
    }

    private void handleAutoSync() {
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.syncCheckBox);
        spinnerSyncInterval = (AppCompatSpinner) view.findViewById(R.id.spinnerSyncInterval);
        // The restored position is the same interval index that handleSyncStatusText turns into
        // text.
        spinnerSyncInterval.setSelection(AppPreferenceManager.getInteger(Constant.D_SYNC_VALUE));
        syncStatus = (TextView) view.findViewById(R.id.syncStatus);
        lastSync = (TextView) view.findViewById(R.id.lastSync);
        checkBox.setChecked(AppPreferenceManager.getBoolean(Constant.D_SYNC));
        // The interval can only be changed while auto sync is checked.
        spinnerSyncInterval.setEnabled(checkBox.isChecked());
        handleSyncStatusText();
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferenceManager.setBoolean(Constant.D_SYNC, isChecked);
                spinnerSyncInterval.setEnabled(isChecked);
                // Checking the box schedules the "D" alarm at the stored interval index, and
                // unchecking cancels it. The status text is refreshed after the preference is
                // saved, so it reads the new value.
                Utils.handleAlarm(getActivity(), 7702, isChecked, AppPreferenceManager.getInteger(Constant.D_SYNC_VALUE), "D");
                handleSyncStatusText();
            }
        });
        spinnerSyncInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skip the callback fired by the initial setSelection
                if (!mIsSpinnerFirstCall) {
                    AppPreferenceManager.setInteger(Constant.D_SYNC_VALUE, position);
                    // A new interval is always stored, but it reschedules the alarm only while
                    // auto sync is on.
                    if (checkBox.isChecked()) {
                        Utils.handleAlarm(getActivity(), 7702, true, position, "D");
                    }
                    handleSyncStatusText();
                }
                // The flag is cleared on every call, so only the first callback is skipped.
                mIsSpinnerFirstCall = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Maps the stored index to text: 1 gives "1 Hour", 2 "5 Hours", 3 "12 Hours", 4 "24 Hours",
     * and 0 or any other value "30 Mins". For example, index 3 shows "Syncing data every: 12
     * Hours" in green, while a disabled sync shows red text. The last-sync line is refreshed in
     * both cases.
     */
    private void handleSyncStatusText() {
        if (AppPreferenceManager.getBoolean(Constant.D_SYNC)) {
            String mSyncText = "";
            switch (AppPreferenceManager.getInteger(Constant.D_SYNC_VALUE)) {
                case 1:
                    mSyncText = "1 Hour";
                    break;
                case 2:
                    mSyncText = "5 Hours";
                    break;
                case 3:
                    mSyncText = "12 Hours";
                    break;
                case 4:
                    mSyncText = "24 Hours";
                    break;
                default:
                    mSyncText = "30 Mins";
                    break;
            }
            syncStatus.setText("Dropbox Auto Sync enabled.\n\nSyncing data every: " + mSyncText);
            syncStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        } else {
            syncStatus.setText("Dropbox Auto Sync disabled.");
            syncStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }
        lastSync.setText("Last Successful Sync at: " + AppPreferenceManager.getStringSync(Constant.D_SYNC_DATE));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The linked and unlinked panels are re-evaluated each time this page becomes visible,
        // once its view exists; before that, onResume sets them up.
        if (isVisibleToUser && view != null) {
            setupAccountLayout();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored token is used first. If there is none, Auth.getOAuth2Token returns a token from
        // an OAuth flow started in onClick that has just finished, and it is saved before use.
        // With neither, no client is set up and only the layout is updated.
        String accessToken = AppPreferenceManager.getString(Constant.DROPBOX_TOKEN);
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                AppPreferenceManager.setString(Constant.DROPBOX_TOKEN, accessToken);
                initAndLoadData(accessToken);
            }
        } else {
            initAndLoadData(accessToken);
        }
        // Runs after any new token has been stored, so returning from OAuth shows the linked
        // controls.
        setupAccountLayout();
    }

    /**
     * The client must be initialised before loadData, which may fetch the account through
     * DropboxClientFactory.getClient.
     */
    private void initAndLoadData(String accessToken) {
        DropboxClientFactory.init(accessToken);
        loadData();
    }

    protected void loadData() {
        // A cached account email avoids a network call; only when none is cached does
        // GetCurrentAccountTask fetch the email and store it for next time.
        if (AppPreferenceManager.getString(Constant.DROPBOX_ACCOUNT) != null) {
            accountName.setText(AppPreferenceManager.getString(Constant.DROPBOX_ACCOUNT));
        } else {
            new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
                @Override
                public void onComplete(FullAccount result) {
                    accountName.setText(result.getEmail());
                    AppPreferenceManager.setString(Constant.DROPBOX_ACCOUNT, result.getEmail());
                }

                @Override
                public void onError(Exception e) {
                    // On failure the name field keeps its old text and a snackbar explains the
                    // error.
                    Utils.showSnackBar(getView(), getString(R.string.failed_account_details));
                }
            }).execute();
        }
    }

    private void setupAccountLayout() {
        // Without a token only the link card shows; with one, only the sync controls show.
        if (!AppPreferenceManager.hasToken()) {
            noDropboxAccountLinked.setVisibility(View.VISIBLE);
            dropboxAccountLinked.setVisibility(View.GONE);
        } else {
            noDropboxAccountLinked.setVisibility(View.GONE);
            dropboxAccountLinked.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The four account actions need a network connection, and without one a no-internet
        // snackbar is shown and nothing runs. The info button works offline, and its cast needs
        // the host activity to be a SyncActivity.
        switch (v.getId()) {
            case R.id.no_dropbox_account_link_setup:
                if (Utils.isNetworkAvailable()) {
                    Auth.startOAuth2Authentication(getActivity(), Constant.DROPBOX_APP_KEY);
                } else {
                    Utils.showSnackBar(getView(), getString(R.string.no_internet));
                }
                break;
            case R.id.unlinkDropboxAccount:
                if (Utils.isNetworkAvailable()) {
                    clearAccount();
                } else {
                    Utils.showSnackBar(getView(), getString(R.string.no_internet));
                }
                break;
            case R.id.fetchData:
                if (Utils.isNetworkAvailable()) {
                    downloadFile();
                } else {
                    Utils.showSnackBar(getView(), getString(R.string.no_internet));
                }
                break;
            case R.id.syncData:
                if (Utils.isNetworkAvailable()) {
                    uploadFile();
                } else {
                    Utils.showSnackBar(getView(), getString(R.string.no_internet));
                }
                break;
            case R.id.dropbox_info:
                ((SyncActivity) getActivity()).showInfo(false);
                break;
        }
    }

    private void downloadFile() {
        // Nothing runs until the user confirms. Then a spinner the user cannot cancel stays up
        // until DownloadFile calls back with success or error.
        new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.d_fetch_data_title))
                .content(getString(R.string.d_fetch_desc))
                .positiveText(getString(R.string.ok_button))
                .negativeText(getString(R.string.cancel_button))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        final ProgressDialog progress = new ProgressDialog(getActivity());
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.setCancelable(false);
                        progress.setMessage(getString(R.string.fetching));
                        progress.show();
                        new DownloadFile(getActivity(), DropboxClientFactory.getClient(), new DownloadFile.Callback() {
                            @Override
                            public void onDownloadComplete(String result) {
                                // The returned boolean chooses between the updated message and the
                                // generic error, while IS_REFRESH_REQUIRED is set in both cases.
                                boolean imported = Utils.convertJsontoDb(result);
                                Constant.IS_REFRESH_REQUIRED = true;
                                progress.dismiss();
                                Utils.showSnackBar(getView(), getString(imported ? R.string.d_device_updated : R.string.error));
                            }

                            @Override
                            public void onError(Exception e) {
                                progress.dismiss();
                                // An error message containing "invalid_access_token" gets the
                                // token-specific text; any other message, or a null one, gets the
                                // generic error.
                                Utils.showSnackBar(getView(), e.getMessage() != null && e.getMessage().contains("invalid_access_token") ? getString(R.string.d_error_token) : getString(R.string.error));
                            }
                        }).execute();
                    }
                })
                .show();
    }

    private void uploadFile() {
        new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.d_sync_data_title))
                .content(getString(R.string.d_sync_desc))
                .positiveText(getString(R.string.ok_button))
                .negativeText(getString(R.string.cancel_button))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Confirming a manual sync also reschedules the auto-sync alarm at the
                        // stored interval when auto sync is on.
                        if (AppPreferenceManager.getBoolean(Constant.D_SYNC)) {
                            Utils.handleAlarm(getActivity(), 7702, true, AppPreferenceManager.getInteger(Constant.D_SYNC_VALUE), "D");
                        }
                        // The database is serialised to JSON and written to the app-private file
                        // Constant.DROPBOX_FILE before the upload starts. A write error shows the
                        // generic error and no upload runs.
                        String filename = Constant.DROPBOX_FILE;
                        String json = Utils.convertDbToJson();
                        FileOutputStream outputStream;
                        try {
                            outputStream = getActivity().openFileOutput(filename, Context.MODE_PRIVATE);
                            try {
                                // String.getBytes uses the platform default charset, which is
                                // UTF-8 on Android.
                                outputStream.write(json.getBytes());
                            } finally {
                                // Closing in finally releases the stream even when write throws;
                                // an exception from close is also caught below and ends the
                                // upload.
                                outputStream.close();
                            }
                        } catch (Exception e) {
                            Utils.showSnackBar(getView(), getString(R.string.error));
                            return;
                        }
                        final ProgressDialog progress = new ProgressDialog(getActivity());
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.setCancelable(false);
                        progress.setMessage(getString(R.string.syncing));
                        progress.show();
                        new UploadFile(getActivity(), DropboxClientFactory.getClient(), new UploadFile.Callback() {
                            @Override
                            public void onUploadComplete(FileMetadata result) {
                                // D_SYNC_DATE is written only after a successful upload, as
                                // Date.toString(), and both the timestamp line and the status text
                                // read it.
                                AppPreferenceManager.setString(Constant.D_SYNC_DATE, new Date().toString());
                                updateTimeStamp();
                                progress.dismiss();
                                Utils.showSnackBar(getView(), getString(R.string.d_device_synced));
                                // Fills in the account name if it was not yet cached.
                                loadData();
                            }

                            @Override
                            public void onError(Exception e) {
                                progress.dismiss();
                                Utils.showSnackBar(getView(), e.getMessage() != null && e.getMessage().contains("invalid_access_token") ? getString(R.string.d_error_token) : getString(R.string.error));
                            }
                        }).execute("");
                    }
                })
                .show();
    }

    /**
     * Looks up lastSync again from view, so it works even before handleAutoSync has set the field,
     * as long as onCreateView has run.
     */
    public void updateTimeStamp() {
        lastSync = (TextView) view.findViewById(R.id.lastSync);
        lastSync.setText("Last Successful Sync at: " + AppPreferenceManager.getStringSync(Constant.D_SYNC_DATE));
    }

    public void clearAccount() {
        new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.d_unlink_title))
                .content(getString(R.string.d_unlink_desc))
                .positiveText(getString(R.string.ok_button))
                .negativeText(getString(R.string.cancel_button))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The auto-sync alarm is cancelled first, with interval 0, because the
                        // interval is not used when cancelling.
                        Utils.handleAlarm(getActivity(), 7702, false, 0, "D");
                        // tokenRevoke runs on a separate thread and is not waited for; the local
                        // state below is cleared at once, whatever its outcome.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                DropboxClientFactory.tokenRevoke();
                            }
                        }).start();
                        // Clearing D_SYNC and the check box (whose listener refreshes the status
                        // text) reports auto sync as disabled.
                        AppPreferenceManager.setBoolean(Constant.D_SYNC, false);
                        ((CheckBox) view.findViewById(R.id.syncCheckBox)).setChecked(false);
                        // Token and cached email are cleared before setupAccountLayout runs, so
                        // the layout check sees the unlinked state, and a later link has no old
                        // email for loadData to show.
                        AppPreferenceManager.setString(Constant.DROPBOX_TOKEN, null);
                        AppPreferenceManager.setString(Constant.DROPBOX_ACCOUNT, null);
                        setupAccountLayout();
                    }
                })
                .show();
    }
}
