/*
 * Builds and handles a home-screen widget that lists memos in a stack. onUpdate gives each widget
 * instance one of two layouts. If biometrics are available and the fingerprint preference is on,
 * it gets a locked layout whose only tap target broadcasts GO_INSIDE. Otherwise it gets a stack
 * fed by StackWidgetService, with an item-click template that broadcasts TOAST_ACTION. onReceive
 * handles these custom broadcasts: TOAST_ACTION opens the memo editor, UPDATE reloads the stack
 * data of every instance, and GO_INSIDE opens MainActivity. It then always passes the intent to
 * the base class, so the standard widget broadcasts still reach onUpdate.
 */
package com.ralvatec.newmemo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.activity.MainActivity;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Constant;
import com.ralvatec.newmemo.util.Utils;

/**
 * Widget provider to add data in the widget with adapter views.
 */
public class StackWidgetProvider extends AppWidgetProvider {
    /**
     * Action strings for this provider's own broadcasts. MEMO_ITEM is the extra key that carries a
     * memo id.
     */
    public static final String TOAST_ACTION = "com.ralvatec.newmemo.TOAST_ACTION";
    public static final String MEMO_ITEM = "com.ralvatec.newmemo.MEMO_ITEM";
    public static final String UPDATE = "com.ralvatec.newmemo.UPDATE";
    public static final String GO_INSIDE = "com.ralvatec.newmemo.GO_INSIDE";

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(TOAST_ACTION)) {
            Intent intent1 = new Intent(context, CreateUpdateNoteActivity.class);
            // If the broadcast has no MEMO_ITEM extra, the editor receives id 0.
            intent1.putExtra(Constant.DATA, intent.getLongExtra(MEMO_ITEM, 0));
            intent1.putExtra(Constant.FROM_WIDGET, true);
            // NEW_TASK is required because the activity is started from a receiver context, not
            // from an activity.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent1);
        } else if (intent.getAction().equals(UPDATE)) {
            ComponentName componentName = new ComponentName(context, StackWidgetProvider.class);
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);
            // Tells every instance's remote adapter that stack_view changed, so its factory
            // reloads the items.
            widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.stack_view);
        } else if (intent.getAction().equals(GO_INSIDE)) {
            Intent intent1 = new Intent(context, MainActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent1);
        }
        // The base class dispatches system widget broadcasts such as updates and deletions to the
        // matching callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            Intent serviceIntent;
            // The locked layout is used only when both conditions hold.
            if (Utils.biometricAvailable(context) && AppPreferenceManager.getFingerPrintBoolean(context.getString(R.string.use_fingerprint_to_authenticate_key))) {

                RemoteViews rv = new RemoteViews(context.getPackageName(),
                        R.layout.widget_layout_fingerprint);
                // No remote adapter is set in this branch, so the stack stays empty and this view
                // is what shows.
                rv.setEmptyView(R.id.stack_view, R.id.empty_view_fingerprint);

                Intent templateIntent = new Intent(GO_INSIDE).setClass(context, StackWidgetProvider.class);
                // Immutable, because this intent needs no fill-in from the widget host.
                PendingIntent goToMainActivityPendingIntent = PendingIntent.getBroadcast(context, 0, templateIntent, PendingIntent.FLAG_IMMUTABLE);
                rv.setOnClickPendingIntent(R.id.empty_view_fingerprint, goToMainActivityPendingIntent);

                appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
            } else {

                serviceIntent = new Intent(context, StackWidgetService.class);
                serviceIntent.putExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        appWidgetIds[i]);
                // Putting the intent's own URI into its data makes the intents for different
                // widget ids unequal. Intent comparison ignores extras, so this keeps a separate
                // adapter per instance.
                serviceIntent.setData(Uri.parse(serviceIntent
                        .toUri(Intent.URI_INTENT_SCHEME)));


                RemoteViews rv = new RemoteViews(context.getPackageName(),
                        R.layout.widget_layout);
                // The stack items come from StackWidgetService, one adapter per widget id.
                rv.setRemoteAdapter(appWidgetIds[i], R.id.stack_view,
                        serviceIntent);
                rv.setEmptyView(R.id.stack_view, R.id.empty_view);


                Intent templateIntent = new Intent(GO_INSIDE).setClass(context, StackWidgetProvider.class);
                PendingIntent goToMainActivityPendingIntent = PendingIntent.getBroadcast(context, 0, templateIntent, PendingIntent.FLAG_IMMUTABLE);
                rv.setOnClickPendingIntent(R.id.empty_view, goToMainActivityPendingIntent);

                // The template itself carries no MEMO_ITEM, so that extra can only arrive through
                // a per-item fill-in intent; this is why the PendingIntent below is mutable.
                templateIntent = new Intent(context, StackWidgetProvider.class);
                templateIntent.setAction(StackWidgetProvider.TOAST_ACTION);
                templateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        appWidgetIds[i]);
                serviceIntent.setData(Uri.parse(serviceIntent
                        .toUri(Intent.URI_INTENT_SCHEME)));

                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context, 0, templateIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                rv.setPendingIntentTemplate(R.id.stack_view, pendingIntent);
                appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
