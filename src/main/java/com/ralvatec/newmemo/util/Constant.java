/*
 * Collects the string keys used for Intent extras and for SharedPreferences entries read through
 * AppPreferenceManager, plus two mutable static flags. The key strings are stored on the device,
 * so changing a value would stop existing saved settings from being found.
 */
package com.ralvatec.newmemo.util;

public class Constant {


    /**
     * Also used by MemoAlarmReceiver as the extra carrying the memo id to
     * CreateUpdateNoteActivity.
     */
    public static final String DATA = "DATA";
    public static final String AI_DATA = "AI_DATA";
    /**
     * These two flags are plain static fields, not preferences, so they are shared across the
     * process and return to false when the process restarts.
     */
    public static boolean IS_REFRESH_REQUIRED;
    public static boolean IS_REMINDER_REFRESH_REQUIRED;

    public static final String NOTIFICATION = "NOTIFICATION";
    public static final String D_THEME = "D_THEME";
    public static final String PLUS_SWITCH = "PLUS_SWITCH";
    public static final String AUTO_SAVE_SWITCH = "AUTO_SAVE_SWITCH";
    public static final String SORT_BY_CREATION_DATE = "SORT_BY_CREATION_DATE";
    public static final String PICTURE_INFO_DIALOG = "PICTURE_INFO_DIALOG";
    public static final String S_THEME = "S_THEME";
    public static final String L_THEME = "L_THEME";
    public static final String APP_THEME = "APP_THEME";
    public static final String LINE_SIZE = "LINE_SIZE";
    public static final String ERASER_SIZE = "ERASER_SIZE";
    public static final String LAST_DRAW_COLOR = "LAST_DRAW_COLOR";
    public static final String SWITCH_VIEW = "SWITCH_VIEW";
    public static final String AI_FREE_CREDIT = "AI_FREE_CREDIT";
    public static final String APP_REVIEW_COUNTER = "APP_REVIEW_COUNTER";
    public static final String ADS_SHOWN_COUNT = "ADS_SHOWN_COUNT";
    /**
     * MemoAlarmReceiver sets this extra to true on the notification's intent.
     */
    public static final String FROM_WIDGET = "FROM_WIDGET";
    public static final String CLEAR_DONT = "CLEAR_DONT";
    public static final String SECURE_NOTES_SHOWN = "SECURE_NOTES_SHOWN";
    /**
     * These purchase keys use lowercase values, unlike the other keys.
     */
    public static final String MEMO_PURCHASE_SKU = "memo_purchase_sku";
    public static final String MEMO_PURCHASE_DETAILS = "memo_purchase_details";
    public static final String MEMO_PURCHASE = "memo_purchase";
    public static final String IS_MEMO_PURCHASED = "memo_purchased";
    public static final String IS_AI_MEMO_SUBSCRIBED = "ai_memo_subscribed";
    public static final String AI_MEMO_SUBSCRIBED_DATA = "ai_memo_subscribed_data";
    public static final String G_DRIVE_UPDATE_SHOWN = "G_DRIVE_UPDATE_SHOWN";
    public static final String GOOGLE_ACCOUNT = "GOOGLE_ACCOUNT";
    /**
     * SyncReceiver treats a null value under this key as no account and stops before syncing.
     */
    public static final String GOOGLE_ACCOUNT_NEW = "GOOGLE_ACCOUNT_NEW";
    public static final String G_SYNC = "G_SYNC";
    /**
     * The int stored here is passed to Utils.handleAlarm together with request code 7701.
     */
    public static final String G_SYNC_VALUE = "G_SYNC_VALUE";
    /**
     * Holds the Date.toString() text of the last successful Drive upload.
     */
    public static final String G_SYNC_DATE = "G_SYNC_DATE";
}
