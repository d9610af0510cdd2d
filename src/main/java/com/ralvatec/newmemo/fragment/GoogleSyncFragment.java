/*
 * Drives the Google Drive sync settings screen. It shows either a link-account card or the
 * linked-account panel, depending on whether a stored account name exists, and forwards card taps
 * to the host SyncActivity. Auto-sync state lives in AppPreferenceManager: G_SYNC turns it on or
 * off, G_SYNC_VALUE holds the interval index and G_SYNC_DATE the last run. Every change to that
 * state schedules or cancels an alarm through Utils.handleAlarm with request id 7701 and tag "G".
 * The sync checkbox and interval spinner start disabled and are wired up only by handleAutoSync,
 * which runs when setVisibilityOfLayout finds a linked account. The host must be a SyncActivity,
 * because each activity call is a cast.
 */
package com.ralvatec.newmemo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.SyncActivity;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Constant;
import com.ralvatec.newmemo.util.Utils;

/**
 * Google Drive Sync Fragment
 */
public class GoogleSyncFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Root of the inflated layout, used for every view lookup here, so the public methods must not
     * run before onCreateView.
     */
    private View view;

    private AppCompatSpinner spinnerSyncInterval;

    /**
     * syncStatus is assigned only in handleAutoSync, so handleSyncStatusText relies on that method
     * having run first.
     */
    private TextView syncStatus, lastSync, accountName;

    private CardView noAccountLinkedLayout, syncdataCardView, fetchdataCardView, deleteaccountCardView;

    private LinearLayout accountLinkedLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_google_drive_sync, container, false);
        // Must run after inflation, because it looks up views through the field set just above.
        setupAccountLayout();
        // Both controls stay disabled until handleAutoSync enables them for a linked account.
        view.findViewById(R.id.spinnerSyncInterval).setEnabled(false);
        view.findViewById(R.id.syncCheckBox).setEnabled(false);
        return view;
    }

    public void updateTimeStamp() {
        // The view is looked up again here, so this works even before handleAutoSync has assigned
        // lastSync.
        lastSync = view.findViewById(R.id.lastSync);
        lastSync.setText("Last Successful Sync at: " + AppPreferenceManager.getStringSync(Constant.G_SYNC_DATE));

    }

    private void setupAccountLayout() {
        noAccountLinkedLayout = view.findViewById(R.id.no_account_link_setup);
        noAccountLinkedLayout.setOnClickListener(this);
        syncdataCardView = view.findViewById(R.id.syncdata_cardview);
        syncdataCardView.setOnClickListener(this);
        fetchdataCardView = view.findViewById(R.id.fetchdata_cardview);
        fetchdataCardView.setOnClickListener(this);
        deleteaccountCardView = view.findViewById(R.id.deleteaccount_cardview);
        deleteaccountCardView.setOnClickListener(this);
        accountLinkedLayout = view.findViewById(R.id.account_link_setup);
        accountName = view.findViewById(R.id.accountName);
        view.findViewById(R.id.google_info).setOnClickListener(this);
        // Comes after the field assignments, because checkGoogleConnectivity uses
        // noAccountLinkedLayout, accountLinkedLayout and accountName.
        updateTimeStamp();
        checkGoogleConnectivity();
    }

    private void handleAutoSync() {
        final CheckBox syncCheckBox = view.findViewById(R.id.syncCheckBox);
        syncCheckBox.setEnabled(true);

        spinnerSyncInterval = view.findViewById(R.id.spinnerSyncInterval);
        // The stored value is a spinner position (0 to 4), the same index that
        // handleSyncStatusText turns into a label.
        spinnerSyncInterval.setSelection(AppPreferenceManager.getInteger(Constant.G_SYNC_VALUE));
        syncStatus = view.findViewById(R.id.syncStatus);
        lastSync = view.findViewById(R.id.lastSync);

        syncCheckBox.setChecked(AppPreferenceManager.getBoolean(Constant.G_SYNC));
        // The interval can only be edited while auto sync is on.
        spinnerSyncInterval.setEnabled(syncCheckBox.isChecked());
        handleSyncStatusText();

        syncCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferenceManager.setBoolean(Constant.G_SYNC, isChecked);// Update sharedPreference
                spinnerSyncInterval.setEnabled(isChecked);
                // Schedules the alarm at the stored interval index when checked, and cancels it
                // when unchecked.
                Utils.handleAlarm(getLifecycleActivity(), 7701, isChecked, AppPreferenceManager.getInteger(Constant.G_SYNC_VALUE), "G");
                handleSyncStatusText();

            }
        });


        spinnerSyncInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                AppPreferenceManager.setInteger(Constant.G_SYNC_VALUE, position);
                // While auto sync is off, a new position is only stored, and it is used later when
                // the box is checked.
                if (syncCheckBox.isChecked()) {
                    Utils.handleAlarm(getLifecycleActivity(), 7701, true, position, "G");
                }
                handleSyncStatusText();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    private void handleSyncStatusText() {
        if (AppPreferenceManager.getBoolean(Constant.G_SYNC)) {
            String syncTime = "30 Mins";
            // Example: index 3 gives "12 Hours". Any index outside 0 to 4 keeps the default "30
            // Mins".
            switch (AppPreferenceManager.getInteger(Constant.G_SYNC_VALUE)) {
                case 0:
                    syncTime = "30 Mins";
                    break;
                case 1:
                    syncTime = "1 Hour";
                    break;
                case 2:
                    syncTime = "5 Hours";
                    break;
                case 3:
                    syncTime = "12 Hours";
                    break;
                case 4:
                    syncTime = "24 Hours";
                    break;
            }
            syncStatus.setText("Google Drive Auto Sync enabled.\n\nSyncing data every: " + syncTime);
            syncStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        } else {
            syncStatus.setText("Google Drive Auto Sync disabled.");
            syncStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }
        lastSync.setText("Last Successful Sync at: " + AppPreferenceManager.getStringSync(Constant.G_SYNC_DATE));
    }

    private void checkGoogleConnectivity() {
        // A null stored account means no account is linked, so the alarm is cancelled. The client
        // is connected in both branches.
        if (AppPreferenceManager.getString(Constant.GOOGLE_ACCOUNT_NEW) == null) {
            noAccountLinkedLayout.setVisibility(View.VISIBLE);
            accountLinkedLayout.setVisibility(View.GONE);
            Utils.handleAlarm(getLifecycleActivity(), 7701, false, 0, "G");
            ((SyncActivity) getLifecycleActivity()).connectGoogleClient();
        } else {
            noAccountLinkedLayout.setVisibility(View.GONE);
            accountLinkedLayout.setVisibility(View.VISIBLE);
            accountName.setText(AppPreferenceManager.getString(Constant.GOOGLE_ACCOUNT_NEW));
            ((SyncActivity) getLifecycleActivity()).connectGoogleClient();
        }

    }

    /**
     * Refreshes the two layouts by looking them up again. Unlike checkGoogleConnectivity, it does
     * not connect the client, but it sets up the auto-sync controls when an account is linked.
     */
    public void setVisibilityOfLayout() {
        noAccountLinkedLayout = view.findViewById(R.id.no_account_link_setup);
        accountLinkedLayout = view.findViewById(R.id.account_link_setup);

        if (AppPreferenceManager.getString(Constant.GOOGLE_ACCOUNT_NEW) == null) {
            noAccountLinkedLayout.setVisibility(View.VISIBLE);
            accountLinkedLayout.setVisibility(View.GONE);
            Utils.handleAlarm(getLifecycleActivity(), 7701, false, 0, "G");
        } else {
            noAccountLinkedLayout.setVisibility(View.GONE);
            accountLinkedLayout.setVisibility(View.VISIBLE);
            handleAutoSync();
        }
    }

    /**
     * Depends on setupAccountLayout having assigned accountName.
     */
    public void setAccountText(String accountText) {
        accountName.setText(accountText);
    }

    @Override
    public void onClick(View view) {
        // Each card maps to one SyncActivity action; the info view calls showInfo with true.
        switch (view.getId()) {
            case R.id.no_account_link_setup:
                ((SyncActivity) getLifecycleActivity()).googleSetup();
                break;
            case R.id.syncdata_cardview:
                ((SyncActivity) getLifecycleActivity()).syncData();
                break;
            case R.id.fetchdata_cardview:
                ((SyncActivity) getLifecycleActivity()).fetchData();
                break;
            case R.id.deleteaccount_cardview:
                ((SyncActivity) getLifecycleActivity()).clearAccount();
                break;
            case R.id.google_info:
                ((SyncActivity) getLifecycleActivity()).showInfo(true);
                break;
        }
    }
}
