/*
 * Shows a reminder notification when a memo alarm fires. It reads the serialized MemoAlarm from
 * the intent and saves it with alarmSet cleared. It then loads the current Memo by memoId. If the
 * memo still exists, it makes sure the notification channel exists and posts a notification whose
 * tap opens CreateUpdateNoteActivity for that memo. The alarm row is deleted afterwards whether or
 * not a notification was shown.
 */
package com.ralvatec.newmemo.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoAlarm;
import com.orm.SugarRecord;

public class MemoAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        PendingIntent pendingIntent;

        // The alarm travels as a Serializable stored under the key "memoalarm" inside a bundle,
        // and that bundle is itself an extra named "memoalarm".
        Bundle bundle = intent.getBundleExtra("memoalarm");

        if (bundle.getSerializable("memoalarm") != null) {


            MemoAlarm memoAlarm = (MemoAlarm) bundle.getSerializable("memoalarm");
            memoAlarm.setAlarmSet(false);
            SugarRecord.save(memoAlarm);

            // The memo is loaded fresh, so the notification shows the memo's current title and
            // text rather than the copies stored in MemoAlarm; a memo deleted since scheduling
            // yields null and no notification.
            Memo memo = SugarRecord.findById(Memo.class, memoAlarm.getMemoId());
            if (memo != null) {
                // From Android O a notification needs a channel, and the id "memo-notes channel"
                // must match the one given to the builder below; creating it again on later alarms
                // does not add a second channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(
                            "memo-notes channel",
                            "Memo - Notes",
                            NotificationManager.IMPORTANCE_DEFAULT
                    );
                    notificationManager.createNotificationChannel(mChannel);
                }
                final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(memo.getMemoText());
                builder = new NotificationCompat.Builder(context, "memo-notes channel")
                        .setSmallIcon(R.drawable.ic_stat_event_note)
                        .setContentTitle(TextUtils.isEmpty(memo.getMemoTitle()) ? "No Title" : memo.getMemoTitle())
                        .setContentText(memo.getMemoText())
                        .setOngoing(false)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setStyle(bigTextStyle)
                        .setAutoCancel(true);

                // Create the intent that opens the memo when the user taps the notification
                Intent notificationIntent = new Intent(context, CreateUpdateNoteActivity.class);
                notificationIntent.putExtra(com.ralvatec.newmemo.util.Constant.DATA, memo.getId());
                notificationIntent.putExtra(com.ralvatec.newmemo.util.Constant.FROM_WIDGET, true);
                // NEW_TASK is needed because the activity is started from a receiver context
                // rather than from an activity.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // From Android S a PendingIntent must state its mutability, so FLAG_MUTABLE is
                // added only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Using the alarm id as the request code keeps the pending intents of
                    // different alarms apart. For example, alarms 3 and 4 each open their own memo
                    // instead of one replacing the other's extras.
                    pendingIntent = PendingIntent.getActivity(context, memoAlarm.getId().intValue(), notificationIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, memoAlarm.getId().intValue(), notificationIntent,
                            PendingIntent.FLAG_ONE_SHOT);
                }
                // The light blinks on for 1000 ms and off for 2000 ms.
                builder.setLights(0xffb71c1c, 1000, 2000);
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
                builder.setContentIntent(pendingIntent);
                // Build the notification and display it

                notificationManager.notify(memoAlarm.getId().intValue(), builder.build());

            }

            // This runs after the memo check, so a fired alarm is removed even when its memo no
            // longer exists.
            SugarRecord.delete(memoAlarm);
        }
    }

}
