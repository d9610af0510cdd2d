/*
 * Builds the settings screen, where each control is loaded from AppPreferenceManager and writes
 * its new value back as soon as the user changes it. Switches cover fingerprint unlock, a
 * status-bar notification, the floating add button and auto-save, and a radio group picks the
 * theme. On Android 13 and later, turning the notification switch on goes through a runtime
 * permission request, and the result callback either completes the change or reverts it.
 */
package com.ralvatec.newmemo.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Constant;
import com.ralvatec.newmemo.util.ThemeHelper;
import com.ralvatec.newmemo.util.Utils;
import com.google.android.material.snackbar.Snackbar;

public class SettingsActivity extends BaseActivity {

    /**
     * Registered in onCreate because activity result launchers must be registered before the
     * activity is started; it is launched only from the notification switch when
     * POST_NOTIFICATIONS has not yet been granted.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.screen_settings));
        }

        FrameLayout adContainerView = findViewById(R.id.adView);
        adManagement(adContainerView);

        // The fingerprint rows are made visible, and the switch wired, only when
        // Utils.biometricAvailable returns true; otherwise they keep the visibility the layout
        // gives them.
        if (Utils.biometricAvailable(this)) {
            findViewById(R.id.fingerPrintLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.fingerPrintLayoutView).setVisibility(View.VISIBLE);
            SwitchCompat bioSwitch = findViewById(R.id.fingerPrintSwitch);
            String prefKey = getString(R.string.use_fingerprint_to_authenticate_key);
            bioSwitch.setChecked(AppPreferenceManager.getFingerPrintBoolean(prefKey));
            bioSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> AppPreferenceManager.setBoolean(prefKey, isChecked));
        }


        // On grant, the preference is stored and the notification shown. On denial, the switch is
        // set back to off. Its listener is already attached by the time this runs, so that
        // programmatic change runs the unchecked branch, which stores false and hides the
        // notification. The snackbar action opens this app's system details page, where the
        // permission can be granted by hand.
        requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                AppPreferenceManager.setBoolean("NOTIFICATION", true);
                Utils.showStatusBarNotification(true);
            } else {
                ((SwitchCompat) findViewById(R.id.notificationSwitch)).setChecked(false);
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_notification_permission), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.home_settings), view -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }).show();
            }
        });

        SwitchCompat notificationSwitch = findViewById(R.id.notificationSwitch);
        // The saved value is applied before the listener is attached, so loading it does not
        // re-run the permission logic.
        notificationSwitch.setChecked(AppPreferenceManager.getBoolean("NOTIFICATION"));
        // Below Android 13 (TIRAMISU) no runtime permission exists, so the value is stored and
        // applied directly. On 13 and later, turning off never needs permission. Turning on stores
        // and shows at once only if POST_NOTIFICATIONS is already granted; otherwise the request
        // is launched and the preference stays unchanged until the result arrives.
        notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (isChecked) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        AppPreferenceManager.setBoolean("NOTIFICATION", isChecked);
                        Utils.showStatusBarNotification(isChecked);
                    } else {
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                } else {
                    AppPreferenceManager.setBoolean("NOTIFICATION", isChecked);
                    Utils.showStatusBarNotification(isChecked);

                }
            } else {
                AppPreferenceManager.setBoolean("NOTIFICATION", isChecked);
                Utils.showStatusBarNotification(isChecked);
            }
        });

        SwitchCompat addFloatingButtonSwitch = findViewById(R.id.addFloatingButtonSwitch);
        addFloatingButtonSwitch.setChecked(AppPreferenceManager.getPlusSwitch("PLUS_SWITCH"));
        addFloatingButtonSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppPreferenceManager.setBoolean("PLUS_SWITCH", isChecked);
            // Raised so that screens checking this flag on resume reload their content.
            Constant.IS_REFRESH_REQUIRED = true;
        });

        SwitchCompat autoSaveSwitch = findViewById(R.id.autoSaveSwitch);
        autoSaveSwitch.setChecked(AppPreferenceManager.getAutoSaveSwitch("AUTO_SAVE_SWITCH"));
        autoSaveSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> AppPreferenceManager.setBoolean("AUTO_SAVE_SWITCH", isChecked));

        findViewById(R.id.privacyPolicy).setOnClickListener(v -> Utils.loadURL(this, "http://notes-site.example/memo.html"));

        TextView floatingButtonTextView = findViewById(R.id.floatingButtonTextView);
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
        // The label is the resource string, then ": '", then an icon, then "' ". The single space
        // is the anchor text for an ImageSpan that draws the add icon in its place, using one
        // drawable in dark mode and the other otherwise; the trailing 0 is the span flags
        // argument.
        ssBuilder
                .append(getString(R.string.settings_icon_add))
                .append(": '")
                .append(" ", new ImageSpan(this, Utils.isDarkMode(this) ? R.drawable.baseline_add_circle_outline_24 : R.drawable.baseline_add_circle_outline_black_24), 0)
                .append("' ");
        floatingButtonTextView.setText(ssBuilder);

        RadioButton darkRadioButton = findViewById(R.id.darkRadioButton);
        RadioButton lightRadioButton = findViewById(R.id.lightRadioButton);
        RadioButton systemRadioButton = findViewById(R.id.systemRadioButton);
        RadioGroup themeRadioGroup = findViewById(R.id.themeRadioGroup);

        // "D_THEME" checks dark, "S_THEME" checks system, and any other stored value, including
        // none at all, checks light. This runs before the group listener is set, so the initial
        // check does not re-apply the theme.
        switch (AppPreferenceManager.getAppTheme()) {
            case "D_THEME":
                darkRadioButton.setChecked(true);
                break;
            case "S_THEME":
                systemRadioButton.setChecked(true);
                break;
            default:
                lightRadioButton.setChecked(true);
        }
        // Applies the theme first and then stores the same code under APP_THEME, which the switch
        // above reads the next time this screen opens.
        themeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                if (checkedId == R.id.darkRadioButton) {
                    ThemeHelper.INSTANCE.applyTheme("D_THEME");
                    AppPreferenceManager.setString("APP_THEME", "D_THEME");

                }
                if (checkedId == R.id.lightRadioButton) {
                    ThemeHelper.INSTANCE.applyTheme("L_THEME");
                    AppPreferenceManager.setString("APP_THEME", "L_THEME");
                }
                if (checkedId == R.id.systemRadioButton) {
                    ThemeHelper.INSTANCE.applyTheme("S_THEME");
                    AppPreferenceManager.setString("APP_THEME", "S_THEME");
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
