/*
 * Drives SettingsActivity under Robolectric and checks that each setting takes effect elsewhere in
 * the app. The settings covered are the biometric lock row and the locked widget layout, the
 * ongoing add-note notification, the add button on the main list, auto-save in the note editor,
 * the privacy link and the dark theme. Each test builds a fresh activity with settings(), clicks a
 * control, then builds the dependent screen or reads the matching system-service shadow. Most
 * switches are clicked twice in one test, so both the on and off states are observed.
 */
package com.ralvatec.newmemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;

import com.orm.SugarRecord;
import com.ralvatec.newmemo.AppClass;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.widget.StackWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The Robolectric application, from which every system service and its shadow is fetched.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appLockSwitchShowsOnlyWithBiometricsAndLocksTheWidget() {
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        // The capability is set before the activity is built, because the row's visibility is
        // checked on an activity created after each change.
        biometrics.setCanAuthenticate(false);
        assertEquals(View.GONE, settings().findViewById(R.id.fingerPrintLayout).getVisibility());
        biometrics.setCanAuthenticate(true);
        SettingsActivity settings = settings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.fingerPrintLayout).getVisibility());
        // The widget is created only after the lock switch is clicked, so its rendered layout must
        // already show the locked empty view.
        settings.findViewById(R.id.fingerPrintSwitch).performClick();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View widget = widgets.getViewFor(widgets.createWidget(StackWidgetProvider.class, R.layout.widget_layout));
        assertNotNull(widget.findViewById(R.id.empty_view_fingerprint));
    }

    @Test
    public void notificationSwitchShowsAndRemovesTheAddNoteNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsActivity settings = settings();
        settings.findViewById(R.id.notificationSwitch).performClick();
        // The same NotificationManager is fetched from the application, so its shadow records what
        // the activity posted.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
        // The notification is looked up by the id it is posted under; null here would fail the
        // next line.
        Notification n = notifications.getNotification(10000);
        assertEquals(app.getString(R.string.notify_add_note), n.extras.getString(Notification.EXTRA_TITLE));
        // A non-zero ongoing-event bit means the notification stays until the switch removes it.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The saved intent of the content PendingIntent shows that tapping the notification opens
        // CreateUpdateNoteActivity.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CreateUpdateNoteActivity.class.getName(), open.getComponent().getClassName());
        // The second click turns the switch off, and the notification must be cancelled, leaving
        // the shadow empty.
        settings.findViewById(R.id.notificationSwitch).performClick();
        assertEquals(0, notifications.size());
    }

    @Test
    public void addButtonAndAutoSaveSwitchesRuleTheListsAndTheEditor() {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.addFloatingButtonSwitch).performClick();
        // A new MainActivity is built after each click, so the add button's visibility is read
        // from the stored preference at setup.
        assertEquals(View.GONE, Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.create).getVisibility());
        settings.findViewById(R.id.addFloatingButtonSwitch).performClick();
        assertEquals(View.VISIBLE, Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.create).getVisibility());

        // The first click turns auto-save off; the zero count that follows relies on auto-save
        // starting on.
        settings.findViewById(R.id.autoSaveSwitch).performClick();
        writeNoteAndLeave("Not kept");
        assertEquals(0, SugarRecord.count(Memo.class));
        settings.findViewById(R.id.autoSaveSwitch).performClick();
        writeNoteAndLeave("Kept");
        assertEquals("Kept", SugarRecord.first(Memo.class).getMemoText());
    }

    @Test
    public void privacyLinkOpensAndThemeAppliesNowAndAtNextStart() {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.privacyPolicy).performClick();
        Intent link = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://notes-site.example/memo.html", link.getDataString());
        // The custom-tabs session extra shows the link is launched as a Custom Tab rather than as
        // a plain view intent.
        assertTrue(link.hasExtra("android.support.customtabs.extra.SESSION"));

        settings.findViewById(R.id.darkRadioButton).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Night mode is reset in memory and AppClass.onCreate is run again, so the final check
        // proves the choice was stored and is reapplied at start-up.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        ((AppClass) app).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible.
     */
    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void writeNoteAndLeave(String text) {
        ActivityController<CreateUpdateNoteActivity> editor = Robolectric.buildActivity(CreateUpdateNoteActivity.class).setup();
        ((EditText) editor.get().findViewById(R.id.memotext)).setText(text);
        // Leaving through pause, stop and destroy runs the editor's exit path; idling the main
        // looper then lets any posted save finish before the caller counts rows.
        editor.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }
}
