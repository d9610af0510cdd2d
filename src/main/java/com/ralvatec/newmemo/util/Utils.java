/*
 * Static helpers for a notes app built on Sugar ORM records (Memo, Tag, MemoTagJoin): tag
 * bootstrapping, a pinned "add note" notification, exact alarms, JSON backup and restore, filtered
 * memo queries, sharing, theming and purchase checks. Backup output from convertDbToJson is the
 * input convertJsontoDb expects, and the restore path relies on getMaxMemoId, getMaxTagId and
 * getTagStringList to pick new ids and skip tags that already exist. Every memo query appends the
 * ORDER BY fragment from orderByValue, which reads a preference. Colours and dialogs follow
 * isDarkMode, which reads the app theme preference and falls back to the system night mode. The
 * only shared state is a response map that is filled on first use.
 */
package com.ralvatec.newmemo.util;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.TextUtilsCompat;

import com.ralvatec.newmemo.AppClass;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.adapter.MemoAdapter;
import com.ralvatec.newmemo.ai.AIMessageAdapter;
import com.ralvatec.newmemo.model.AIMessage;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoAlarm;
import com.ralvatec.newmemo.model.MemoTagJoin;
import com.ralvatec.newmemo.model.Tag;
import com.ralvatec.newmemo.receiver.MemoAlarmReceiver;
import com.ralvatec.newmemo.receiver.SyncReceiver;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.Purchase;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.orm.SugarDb;
import com.orm.SugarRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so nothing needs an instance; all state lives in the database,
 * preferences or system services, apart from the sample response map.
 */
public class Utils {

    /**
     * Empty until the first getSampleAIResponses call fills it; after that it is only read.
     */
    private static final HashMap<String, String> sampleAIResponses = new HashMap<>();

    /**
     * Returns true when weak biometrics or the device credential can authenticate now, and also
     * when the hardware exists but nothing is enrolled yet. Any other status, such as no hardware
     * or hardware unavailable, gives false.
     */
    public static boolean biometricAvailable(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);
        return biometricManager.canAuthenticate(BIOMETRIC_WEAK | DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS ||
                biometricManager.canAuthenticate(BIOMETRIC_WEAK | DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
    }

    public static void showSnackBar(View vieww, String toastText) {
        Snackbar.make(vieww, toastText, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Returns every tag, and guarantees a non-empty list: on an empty table it saves a new
     * "Default" tag and returns a list holding just that tag.
     */
    public static List<Tag> getTagList() {
        List<Tag> tagList = Tag.listAll(Tag.class);
        // Create the default tag when no tags exist
        if (tagList.size() == 0) {
            Tag tag = new Tag();
            tag.setTagName("Default");
            tagList.add(tag);
            tag.save();
        }
        return tagList;
    }

    /**
     * Same bootstrap as getTagList without loading anything for the caller; getMaxTagId runs it so
     * the TAG table always has at least one row before MAX(id) is read.
     */
    public static void checkDefaultTag() {
        List<Tag> tagList = Tag.listAll(Tag.class);
        // Create the default tag when no tags exist
        if (tagList.size() == 0) {
            Tag tag = new Tag();
            tag.setTagName("Default");
            tag.save();
        }
    }

    /**
     * true posts the ongoing notification under id 10000 and false cancels that same id. The
     * channel must exist on Android 8 and later before a notification that names it can show, so
     * it is created every time before posting.
     */
    public static void showStatusBarNotification(boolean showANDHideNotify) {
        NotificationManager notificationManager = (NotificationManager) AppClass.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            if (showANDHideNotify) {
                // Create the notification channel
                String CHANNEL_ID = "memo-notes channel";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Memo - Notes", NotificationManager.IMPORTANCE_DEFAULT);

                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // Create the ongoing notification
                NotificationCompat.Builder builder = new NotificationCompat.Builder(AppClass.getContext(), CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_event_note)
                        .setContentTitle(AppClass.getContext().getString(R.string.notify_add_note))
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setAutoCancel(false);

                // PendingIntent to launch activity if the user selects this notification
                Intent intent = new Intent(AppClass.getContext(), CreateUpdateNoteActivity.class);
                // Request code 10000 matches the notification id; Android 12 and later require an
                // explicit mutability flag, and this one is immutable since nothing fills the
                // intent later.
                PendingIntent pendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    pendingIntent = PendingIntent.getActivity(AppClass.getContext(), 10000, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                else
                    pendingIntent = PendingIntent.getActivity(AppClass.getContext(), 10000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);

                // Show the notification
                notificationManager.notify(10000, builder.build());
            } else {
                // Cancelling needs the same id that notify used above.
                notificationManager.cancel(10000);
            }
        }
    }

    /**
     * Twelve-hour clock with an AM/PM marker in the device locale, e.g. 14:05 formats as "02:05
     * PM" in an English locale.
     */
    public static String getOnlyTime(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        return simpleDateFormat.format(date);
    }

    /**
     * Raw SQL ORDER BY fragment appended by every memo query below: with the preference set, memos
     * come in creation order (ascending id), otherwise most recently updated first.
     */
    public static String orderByValue() {
        return AppPreferenceManager.getBoolean("SORT_BY_CREATION_DATE") ? "ID ASC" : "UPDATE_TIME DESC";
    }


    /**
     * Only checks that an active network reports connected, not that the internet is reachable; no
     * active network gives false.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) AppClass.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * In dark mode every note gets the same default background whatever noteColor holds. In light
     * mode codes 1 to 5 map to palette resources and any other value is returned as is, as an
     * already resolved colour int, so 0 returns 0.
     */
    public static int getColor(Context context, int noteColor) {
        if (isDarkMode(context)) {
            return context.getResources().getColor(R.color.default_note_bk);
        } else {
            switch (noteColor) {
                case 1:
                    return context.getResources().getColor(R.color.color_1);
                case 2:
                    return context.getResources().getColor(R.color.color_2);
                case 3:
                    return context.getResources().getColor(R.color.color_3);
                case 4:
                    return context.getResources().getColor(R.color.color_4);
                case 5:
                    return context.getResources().getColor(R.color.color_5);
                default:
                    return noteColor;
            }
        }
    }

    public static void setAlarm(boolean setOrcancel, MemoAlarm memoAlarm) {
        Bundle bundle = new Bundle();
        // The alarm is put in a Bundle as a Serializable, and the Bundle goes in the intent under
        // the same "memoalarm" key, so the receiver must unwrap both levels.
        bundle.putSerializable("memoalarm", memoAlarm);
        PendingIntent pending;
        Intent alarmIntent = new Intent(AppClass.getContext(), MemoAlarmReceiver.class);
        alarmIntent.putExtra("memoalarm", bundle);
        final AlarmManager alarmManager = (AlarmManager) AppClass.getContext().getSystemService(Context.ALARM_SERVICE);

        // The alarm id is the request code, so each memo alarm gets its own PendingIntent.
        // Cancelling rebuilds the same one and still matches, because extras are not part of
        // PendingIntent identity; FLAG_UPDATE_CURRENT puts the edited alarm in its extras. Android
        // 12 and later require an explicit mutability flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pending = PendingIntent.getBroadcast(AppClass.getContext(), memoAlarm.getId().intValue(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        else
            pending = PendingIntent.getBroadcast(AppClass.getContext(), memoAlarm.getId().intValue(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // true schedules an exact wake-up at the alarm's absolute time; false cancels the
        // PendingIntent matched by the alarm id. memoAlarm must already have an id.
        if (setOrcancel)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, memoAlarm.getDate().getTime(), pending);
        else
            alarmManager.cancel(pending);
    }

    /**
     * Returns the distinct raw tag names, each upper-cased so callers can test membership
     * case-insensitively; names differing only by case both appear, e.g. "Work" and "work" give
     * "WORK" twice. An empty table gives an empty list. The method opens its own database handle
     * and closes it before returning.
     */
    public static List<String> getTagStringList(Context context) {
        List<String> tagList = new ArrayList<>();
        SugarDb sugarDb = new SugarDb(context);
        SQLiteDatabase db = sugarDb.getDB();

        String[] columns = new String[]{"TAG_NAME"};

        Cursor c = db.query(true, "TAG", columns,
                null, null, null, null, null, null);

        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    tagList.add(c.getString(0).toUpperCase());
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();

        return tagList;
    }

    /**
     * Builds {"memo": [...], "tag": [...]} with images as Base64 text. Any "Default" tag, matched
     * case-insensitively, is left out because the app recreates it on its own. Any exception is
     * swallowed and the partial object is returned: a failure inside the memo loop happens before
     * "memo" is put, so the result is "{}".
     */
    public static String convertDbToJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            List<Memo> noteList = Memo.listAll(Memo.class);
            for (int i = 0; i < noteList.size(); i++) {
                JSONObject memoObject = new JSONObject();
                memoObject.put("color", noteList.get(i).getColor());
                // Date and time are written as the memo's own stored values; restore reads them
                // back with getString.
                memoObject.put("date", noteList.get(i).getDate());
                memoObject.put("text", noteList.get(i).getMemoText());
                memoObject.put("title", noteList.get(i).getMemoTitle());
                memoObject.put("time", noteList.get(i).getTime());
                memoObject.put("archive", noteList.get(i).isArchived());
                memoObject.put("starred", noteList.get(i).isStarred());
                memoObject.put("secure", noteList.get(i).isSecure());
                memoObject.put("updatetime", noteList.get(i).getUpdateTime());
                if (noteList.get(i).getImage() != null) {
                    memoObject.put("image", Base64.encodeToString(noteList.get(i).getImage(), Base64.DEFAULT));
                }
                jsonArray.put(memoObject);
            }
            jsonObject.put("memo", jsonArray);
            JSONArray tagArray = new JSONArray();
            List<Tag> tagList = Tag.listAll(Tag.class);
            for (int i = 0; i < tagList.size(); i++) {
                if (!tagList.get(i).getTagName().equalsIgnoreCase("Default")) {
                    JSONObject tagObject = new JSONObject();
                    tagObject.put("tagname", tagList.get(i).getTagName());
                    tagArray.put(tagObject);
                }
            }

            jsonObject.put("tag", tagArray);
        } catch (Exception e) {
        }
        return jsonObject.toString();
    }

    /**
     * Returns false when the import stopped at an entry it could not read.
     */
    public static boolean convertJsontoDb(String strJson) {
        // Imported memos get fresh ids after the current highest, so they sit beside existing
        // rows: with a max id of 7 and three memos in the file, they are saved as 8, 9 and 10.
        long maxid = getMaxMemoId();
        // getMaxTagId first makes sure the Default tag exists, so imported tag ids always start
        // above it.
        long maxtagid = getMaxTagId();
        // Any exception ends the import and returns false. Memos and tags saved before it stay in
        // the database.
        try {
            JSONObject jsonObject = new JSONObject(strJson);
            JSONArray jsnArr = jsonObject.getJSONArray("memo");
            for (int i = 0; i < jsnArr.length(); i++) {
                Memo memo = new Memo();
                JSONObject jsonObj = jsnArr.getJSONObject(i);
                // The id comes from the array index, so it stays sequential even when the array
                // order differs from the export order.
                memo.setId(maxid + 1 + i);
                memo.setColor(jsonObj.getInt("color"));
                memo.setDate(jsonObj.getString("date"));
                memo.setMemoText(jsonObj.getString("text"));
                // The export leaves out the title of a memo that has none.
                memo.setMemoTitle(jsonObj.optString("title", null));
                memo.setTime(jsonObj.getString("time"));
                memo.setUpdateTime(jsonObj.getLong("updatetime"));
                memo.setArchived(jsonObj.getBoolean("archive"));
                // starred, secure and image are optional so exports without them still import. The
                // other fields but title are required, and a missing one throws.
                if (jsonObj.has("starred"))
                    memo.setStarred(jsonObj.getBoolean("starred"));
                if (jsonObj.has("secure"))
                    memo.setSecure(jsonObj.getBoolean("secure"));
                if (jsonObj.has("image")) {
                    memo.setImage(Base64.decode(jsonObj.getString("image"), Base64.DEFAULT));
                }
                memo.save();
            }

            // A tag is skipped when its upper-cased name is already in the database. Ids still use
            // the array index, so skips leave gaps: with maxtagid 3 and entry 0 skipped, entry 1
            // is saved as 5. dbTagList is read once, so two entries with the same name in the file
            // are both saved.
            JSONArray jsnTagArr = jsonObject.getJSONArray("tag");
            // The list is read after the memo loop, but it holds only tag names, so the memos
            // saved above don't affect it.
            List<String> dbTagList = Utils.getTagStringList(AppClass.getContext());
            for (int i = 0; i < jsnTagArr.length(); i++) {
                JSONObject jsonObj = jsnTagArr.getJSONObject(i);
                if (!dbTagList.contains(jsonObj.getString("tagname").toUpperCase())) {
                    Tag tag = new Tag();
                    tag.setId(maxtagid + 1 + i);
                    tag.setTagName(jsonObj.getString("tagname"));
                    tag.save();
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * An aggregate query always returns exactly one row, so the loop runs once; the value is read
     * with getInt and widened to long.
     */
    public static long getMaxMemoId() {
        long s = 0;
        SugarDb sugarDb = new SugarDb(AppClass.getContext());
        SQLiteDatabase db = sugarDb.getDB();
        Cursor c = db.rawQuery("SELECT MAX(id) AS max_id FROM MEMO", null);

        if (c.moveToFirst()) {
            do {
                s = c.getInt(0);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return s;
    }

    /**
     * checkDefaultTag runs first, so the table has at least one row when MAX(id) is read.
     */
    public static long getMaxTagId() {
        long s = 0;
        checkDefaultTag();
        SugarDb sugarDb = new SugarDb(AppClass.getContext());
        SQLiteDatabase db = sugarDb.getDB();
        Cursor c = db.rawQuery("SELECT MAX(id) AS max_id FROM TAG", null);

        if (c.moveToFirst()) {
            do {
                s = c.getInt(0);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return s;
    }

    /**
     * Schedules a one-shot exact broadcast to SyncReceiver, carrying the type extra, a delay
     * chosen by position after now; flag false cancels it instead. The request code tells separate
     * schedules apart, and extras are not part of PendingIntent identity, so cancelling with the
     * same code matches whatever type was used. With no update flag on older versions, an existing
     * PendingIntent for that code is reused with the extras it already carries.
     */
    public static void handleAlarm(Context context, int code, boolean flag, int position, String type) {
        PendingIntent pendingIntent;
        long milis = 0;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SyncReceiver.class);
        intent.putExtra("TYPE", type);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_MUTABLE);
        else
            pendingIntent = PendingIntent.getBroadcast(context, code, intent, 0);

        if (flag) {
            if (position == 1) {
                // Worked values: position 1 is 3,600,000 ms and position 4 is 86,400,000 ms. Any
                // position outside 1 to 4 gives 30 minutes.
                milis = DateUtils.HOUR_IN_MILLIS;
            } else if (position == 2) {
                milis = 5 * DateUtils.HOUR_IN_MILLIS;
            } else if (position == 3) {
                milis = 12 * DateUtils.HOUR_IN_MILLIS;
            } else if (position == 4) {
                milis = 24 * DateUtils.HOUR_IN_MILLIS;
            } else {
                milis = 30 * DateUtils.MINUTE_IN_MILLIS; //30 mins
            }
            // The delay is counted from this call, so position 2 fires five hours after it, once.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milis, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Applies the dialog's result to every memo currently selected in the adapter.
     */
    public static void showAssignTagDialog(Context mContext, MemoAdapter mAdapter) {
        showAssignTagDialogInternal(mContext,
                mAdapter.getSelectedItems());
    }

    /**
     * Wraps one memo in a list so it can share the multi-memo dialog path.
     */
    public static void assignTag(Context mContext, Memo memo) {
        List<Memo> memoList = new ArrayList<>();
        memoList.add(memo);
        showAssignTagDialogInternal(mContext,
                memoList);
    }

    /**
     * On OK, makes each memo's tag joins match the chosen tags exactly. First it adds joins for
     * chosen tags that are missing, then it deletes joins whose tag was not chosen. For example, a
     * memo tagged {1, 2} with {2, 3} chosen gains a join for 3 and loses the one for 1. Choosing
     * no tags deletes all of that memo's joins. Cancel changes nothing.
     */
    public static void showAssignTagDialogInternal(Context mContext,
                                                   List<Memo> memoList) {
        TagListDialogUtil tagListDialogUtil = new TagListDialogUtil() {
            @Override
            public void okPressed(List<Tag> tags) {
                for (Memo memo : memoList) {
                    String id = String.valueOf(memo.getId());
                    // The memo id is a number, turned into text and placed directly into the where
                    // clause.
                    List<MemoTagJoin> joins = MemoTagJoin.find(MemoTagJoin.class, "MEMO_ID = " + id);

                    for (int i = 0; i < tags.size(); i++) {
                        boolean exists = false;
                        for (int j = 0; j < joins.size(); j++) {
                            if (tags.get(i).getId().equals(joins.get(j).getTagId())) {
                                exists = true;
                            }
                        }
                        if (!exists) {
                            MemoTagJoin memoTagJoin = new MemoTagJoin();
                            memoTagJoin.setMemoId(memo.getId());
                            memoTagJoin.setTagId(tags.get(i).getId());
                            memoTagJoin.save();
                            // New joins are added to the working list so a tag listed twice in the
                            // selection is joined only once, and the removal pass below sees the
                            // new joins as chosen and keeps them.
                            joins.add(memoTagJoin);
                        }
                    }

                    for (int i = 0; i < joins.size(); i++) {
                        boolean exists = false;
                        for (int j = 0; j < tags.size(); j++) {
                            if (joins.get(i).getTagId().equals(tags.get(j).getId())) {
                                exists = true;
                            }
                        }
                        if (!exists) {
                            // Deleting the row does not shrink the list, so the index loop keeps
                            // visiting every join.
                            joins.get(i).delete();
                        }
                    }
                }
            }

            @Override
            public void cancelPressed() {
            }
        };
        tagListDialogUtil.showTagListDialog(mContext, mContext.getString(R.string.add_tag));
    }

    /**
     * Joins all selected notes into one plain-text message. The title line appears only when the
     * title is non-empty, so an untitled note starts with blank lines. The store link is built
     * from the running package name and added once at the end.
     */
    public static void shareNotes(MemoAdapter mAdapter, Context context) {
        List<Memo> noteList = mAdapter.getSelectedItems();
        StringBuilder stringBuilder = new StringBuilder();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Memo - Notes");

        for (Memo note : noteList) {
            if (!TextUtils.isEmpty(note.getMemoTitle())) stringBuilder.append("Title: ").append(note.getMemoTitle());
            stringBuilder.append("\n\nDate: ").append(note.getDate());
            stringBuilder.append("\n\nNote:\n").append(note.getMemoText());
            stringBuilder.append("\n\n\n");
        }
        stringBuilder.append("\n\n Download Memo App:\n" + "https://play.google.com/store/apps/details?id=")
                .append(context.getPackageName());
        shareIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
        context.startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * Same text layout as the multi-note version, for one note.
     */
    public static void shareNotes(Memo note, Context context) {

        StringBuilder stringBuilder = new StringBuilder();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Memo - Notes");
        if (!TextUtils.isEmpty(note.getMemoTitle())) {
            stringBuilder.append("Title: ").append(note.getMemoTitle());
        }
        stringBuilder.append("\n\nDate: ").append(note.getDate());
        stringBuilder.append("\n\nNote:\n").append(note.getMemoText());
        stringBuilder.append("\n\n\n");
        stringBuilder.append("\n\n Download Memo App:\n" + "https://play.google.com/store/apps/details?id=")
                .append(context.getPackageName());
        shareIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
        context.startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * Memo query helpers share one pattern: a raw where clause, then ORDER BY from orderByValue.
     * The starred queries ignore the archive flag. Only the two secured-note queries return secure
     * memos. The IN variants paste inTags right after IN, so it must already be a parenthesised
     * list such as "(1,2,3)".
     */
    public static List<Memo> getStarredNotes() {
        String orderBy = orderByValue();
        return Memo.find(Memo.class, "STARRED = 1 AND IS_SECURE = 0 order by " + orderBy);
    }

    public static List<Memo> getStarredNotesIN(String inTags) {
        String orderBy = orderByValue();
        return Memo.find(Memo.class, "ID IN " + inTags + " and STARRED = 1 AND IS_SECURE = 0 order by " + orderBy);
    }

    public static List<Memo> getNotes() {
        String orderBy = orderByValue();
        return Memo.find(Memo.class, "IS_ARCHIVED = 0 AND IS_SECURE = 0 order by " + orderBy);
    }

    /**
     * The only queries that return secure memos are this one and getSecuredNotesIN, and both leave
     * archived ones out.
     */
    public static List<Memo> getSecuredNonArchivedNotes() {
        String orderBy = orderByValue();
        return Memo.find(Memo.class, "IS_ARCHIVED = 0 AND IS_SECURE = 1 order by " + orderBy);
    }


    public static List<Memo> getNotesIN(String inTags) {
        String orderBy = orderByValue();
        return Memo.find(Memo.class, "IS_ARCHIVED = 0 AND IS_SECURE = 0 AND ID IN " + inTags + " order by " + orderBy);
    }

    public static List<Memo> getArchiveNotes() {
        String orderBy = orderByValue();
        return Memo.find(Memo.class, "IS_ARCHIVED = 1 and IS_SECURE = 0 order by " + orderBy);
    }

    public static List<Memo> getArchiveNotesIN(String inTags) {
        String orderBy = orderByValue();
        return Memo.find(Memo.class, "IS_ARCHIVED = 1 and IS_SECURE = 0 AND ID IN " + inTags + " order by " + orderBy);
    }

    public static List<Memo> getSecuredNotesIN(String inTags) {
        String orderBy = orderByValue();
        return Memo.find(Memo.class, "IS_ARCHIVED = 0 AND IS_SECURE = 1 AND ID IN " + inTags + " order by " + orderBy);
    }

    /**
     * Archived and non-archived memos both appear here; only secure ones are left out.
     */
    public static List<Memo> getAllNotesExceptSecure() {
        String orderBy = orderByValue();
        return Memo.find(Memo.class, "IS_SECURE = 0 order by " + orderBy);
    }

    public static List<Memo> getAllNotesExceptSecureIN(String inTags) {
        String orderBy = orderByValue();
        return Memo.find(Memo.class, "ID IN " + inTags + " and IS_SECURE = 0 order by " + orderBy);
    }

    /**
     * The complement of the IN variant: every non-secure memo whose id is not in the list.
     */
    public static List<Memo> getAllNotesExceptSecureNotIN(String inTags) {
        String orderBy = orderByValue();
        return Memo.find(Memo.class, "ID NOT IN " + inTags + " and IS_SECURE = 0 order by " + orderBy);
    }

    /**
     * Acts only when the default locale is right-to-left; in other locales the view is left as it
     * is, not reset. An EditText is also a TextView, so both checks match it and set the same
     * gravity.
     */
    public static void setRTL(View view) {
        if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            view.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            if (view instanceof EditText) {
                ((EditText) view).setGravity(Gravity.END);
            }
            if (view instanceof TextView) {
                ((TextView) view).setGravity(Gravity.END);
            }
        }
    }

    /**
     * Title and content use colorMode, so the text is white in dark mode and black otherwise.
     */
    public static void onInfoClick(Context context, CharSequence content) {
        new MaterialDialog.Builder(context)
                .titleColor(ContextCompat.getColor(context, colorMode(context)))
                .contentColor(ContextCompat.getColor(context, colorMode(context)))
                .content(content)
                .positiveText(R.string.ok_button)
                .show();
    }

    /**
     * The snackbar action opens this app's system details page, where the user can grant the
     * storage permission.
     */
    public static void storagePermissionRequired(final Activity activity) {
        Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.snackbar_storage_permission),
                Snackbar.LENGTH_LONG).setAction(activity.getString(R.string.home_settings), view -> {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        }).show();
    }

    /**
     * The date line (date, a colon, then time) is added only when the message is non-empty, while
     * the "Note:" block is always added, even for an empty message.
     */
    public static void shareAIResponses(AIMessage note, Context context) {
        StringBuilder stringBuilder = new StringBuilder();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Memo - Notes");
        if (!TextUtils.isEmpty(note.getMessage()))
            stringBuilder.append("Date: ").append(note.getDate()).append(":").append(note.getTime());
        stringBuilder.append("\n\nNote:\n").append(note.getMessage());
        stringBuilder.append("\n\n");
        stringBuilder.append("\n" + "Download Memo App:\n").
                append("https://play.google.com/store/apps/details?id=")
                .append(context.getPackageName());
        shareIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
        context.startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * Same layout as the single-message version, repeated for each selected message, with the
     * store link added once at the end.
     */
    public static void shareAIResponses(AIMessageAdapter mAdapter, Context context) {
        List<AIMessage> msgList = mAdapter.getSelectedItems();
        StringBuilder stringBuilder = new StringBuilder();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Memo - Notes");

        for (AIMessage msg : msgList) {
            if (!TextUtils.isEmpty(msg.getMessage()))
                stringBuilder.append("Date: ").append(msg.getDate()).append(":").append(msg.getTime());
            stringBuilder.append("\n\nNote:\n").append(msg.getMessage());
            stringBuilder.append("\n\n");
        }
        stringBuilder.append("\n" + "Download Memo App:\n").
                append("https://play.google.com/store/apps/details?id=")
                .append(context.getPackageName());
        shareIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
        context.startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * Gives canned replies with no network call. The map is filled on first use and the prompt
     * must match a key exactly and case-sensitively: "hi" returns the greeting, while "Hi" or "hi
     * " gets the fallback text.
     */
    public static String getSampleAIResponses(String prompt) {
        if (Utils.sampleAIResponses.isEmpty()) {
            Utils.sampleAIResponses.put("hi", "Hello! How can I assist you today?");
            Utils.sampleAIResponses.put("joke", "Of course, here's a joke for you:\n\nWhy don't scientists trust atoms?\n\nBecause they make up everything!");
            Utils.sampleAIResponses.put("sunday", "It sounds like you mentioned \"Sunday.\" Is there something specific you'd like to know or discuss about Sundays? Whether it's about activities, plans, or just a topic related to Sundays, feel free to let me know!");
            Utils.sampleAIResponses.put("123", "It looks like you entered \"123.\" Is there a particular context or topic you'd like to discuss related to that number? Please provide more information so I can assist you accurately.");
            Utils.sampleAIResponses.put("abc", "It seems like you're typing random letters like \"abc.\" Is there something specific you'd like to ask or discuss? If you have any questions or topics in mind, please let me know, and I'll be happy to help!");
        }
        if (Utils.sampleAIResponses.containsKey(prompt)) {
            return Utils.sampleAIResponses.get(prompt);
        } else {
            return "This is sample response";
        }
    }

    /**
     * Returns a colour resource id, not a colour value; callers resolve it, as onInfoClick does
     * with ContextCompat.getColor.
     */
    public static int colorMode(Context context) {
        return isDarkMode(context) ? R.color.white : R.color.black;
    }

    /**
     * The D_THEME preference forces dark, S_THEME follows the system night mode, and any other
     * value, including an unset one, means light. The comparisons ignore case.
     */
    public static boolean isDarkMode(Context context) {
        if ("D_THEME".equalsIgnoreCase(AppPreferenceManager.getAppTheme()))
            return true;
        else if ("S_THEME".equalsIgnoreCase(AppPreferenceManager.getAppTheme())) {
            return "D_THEME".equalsIgnoreCase(getSystemTheme(context));
        }
        return false;
    }

    /**
     * Only the night bits of uiMode are checked; anything but UI_MODE_NIGHT_YES, including
     * undefined, maps to "L_THEME".
     */
    public static String getSystemTheme(Context context) {
        int currentMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return (currentMode != Configuration.UI_MODE_NIGHT_YES) ? "L_THEME" : "D_THEME";
    }

    /**
     * Opens the URL in a Custom Tab; Uri.parse does no validation, so a malformed string fails
     * only at launch.
     */
    public static void loadURL(Context context, String url) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }

    /**
     * Copies the content, colour, image and flags, but stamps the current date, time and update
     * time, so with the default ordering the copy sorts first as the newest update. Tag joins are
     * keyed by memo id and are not copied, so the duplicate starts with no tags.
     */
    public static void duplicateMemo(Memo from) {
        Memo newMemo = new Memo();
        newMemo.setMemoTitle(from.getMemoTitle());
        newMemo.setMemoText(from.getMemoText());
        newMemo.setArchived(from.isArchived());
        newMemo.setColor(from.getColor());
        newMemo.setSecure(from.isSecure());
        newMemo.setStarred(from.isStarred());
        // These two patterns produce the date and time strings stored on the copy.
        newMemo.setDate(new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date()));
        newMemo.setTime(new SimpleDateFormat("hh:mm aaa", Locale.getDefault()).format(new Date()));
        newMemo.setUpdateTime(new Date().getTime());
        newMemo.setImage(from.getImage());
        newMemo.save();
    }

    /**
     * Does nothing when the analytics instance is null; otherwise it logs a "memo_error" event
     * carrying the code and the message.
     */
    public static void logError(String code, String message) {
        if (AppClass.getFirebaseAnalytics() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("errorCode", code);
            bundle.putString("errorMessage", message);
            AppClass.getFirebaseAnalytics().logEvent("memo_error", bundle);

        }
    }

    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // check if no view has focus:
            View v = activity.getCurrentFocus();
            // With no focused view, a fresh View gives the call something to read a window token
            // from; any exception is only logged, so callers never see it.
            if (v == null)
                v = new View(activity);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            logError("keyboard_hide_error", e.getMessage());
        }
    }

    /**
     * Both branches need a billing client. The branches are exclusive: once the one-time purchase
     * flag is set, the subscription record is not checked, even if the stored purchase is not in
     * the PURCHASED state. A missing stored JSON makes Gson return null, which gives false.
     */
    public static boolean anyPurchaseDone() {
        if (AppClass.getBillingClient() != null && AppPreferenceManager.getBoolean("memo_purchased")) {
            Purchase purchase = new Gson().fromJson(AppPreferenceManager.getString("memo_purchase_details"), Purchase.class);
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        } else if (AppClass.getBillingClient() != null && AppPreferenceManager.getBoolean("ai_memo_subscribed")) {
            Purchase purchase = new Gson().fromJson(AppPreferenceManager.getString("ai_memo_subscribed_data"), Purchase.class);
            return purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
        }
        return false;
    }
}
