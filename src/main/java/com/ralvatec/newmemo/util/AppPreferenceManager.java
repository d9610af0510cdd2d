/*
 * Wraps the private "EPL_APP" SharedPreferences file, reached through AppClass.getContext(), in
 * static getters and setters. Every call fetches the preferences again, and every setter writes
 * with apply(), so new values are visible to later reads at once while the disk write happens in
 * the background. The typed getters differ only in the default they return for a missing key.
 */
package com.ralvatec.newmemo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.ralvatec.newmemo.AppClass;

public class AppPreferenceManager {
    public static SharedPreferences getPreferences() {
        return AppClass.getContext().getSharedPreferences("EPL_APP", Context.MODE_PRIVATE);
    }

    public static void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(String key) {
        // A missing key reads as false.
        return getPreferences().getBoolean(key, false);
    }

    public static boolean getPlusSwitch(String key) {
        // These switches read as true until the user has saved a value, unlike getBoolean.
        return getPreferences().getBoolean(key, true);
    }

    public static boolean getAutoSaveSwitch(String key) {
        return getPreferences().getBoolean(key, true);
    }

    public static boolean getFingerPrintBoolean(String key) {
        return getPreferences().getBoolean(key, false);

    }

    public static boolean isFingerprintDialogShown() {
        return getPreferences().getBoolean("fingerprint_dialog", false);
    }

    public static void setFingerprintDialogShown() {
        setBoolean("fingerprint_dialog", true);
    }

    public static boolean isToolBarStarredON() {
        return getPreferences().getBoolean("toolbar_star", false);
    }

    public static void setString(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(String key) {
        // Returns null for a missing key, which SyncReceiver treats as "no Google account stored".
        return getPreferences().getString(key, null);
    }

    public static String getStringSync(String key) {
        // Returns "UNKNOWN" instead of null for a missing key.
        return getPreferences().getString(key, "UNKNOWN");
    }

    public static void setInteger(String key, int value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static Integer getInteger(String key) {
        // A missing key reads as 0; the int is boxed, so the result is never null.
        return getPreferences().getInt(key, 0);
    }

    public static Integer getCanvasLineSize(String key) {
        // Line and eraser sizes default to 10 until a seek bar has written a value.
        return getPreferences().getInt(key, 10);
    }

    public static Integer getDrawColor() {
        return getPreferences().getInt(Constant.LAST_DRAW_COLOR, Color.BLACK);
    }

    public static Integer getAIInteger(String key) {
        // A missing key reads as 5.
        return getPreferences().getInt(key, 5);
    }

    public static String getAppTheme() {
        // The theme defaults to L_THEME.
        return getPreferences().getString(Constant.APP_THEME, Constant.L_THEME);
    }
}
