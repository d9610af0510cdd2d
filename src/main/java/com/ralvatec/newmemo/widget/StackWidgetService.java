/*
 * Supplies the rows of the home-screen widget stack. The service gives each binding a factory over
 * the application context. On every data-set change the factory reloads memos, mirrors their text
 * into widgetItems and then builds one RemoteViews row per position. memoList and widgetItems are
 * filled from the same loop, so index i in both refers to the same memo. That match is what lets a
 * row's text and its click target agree.
 */
package com.ralvatec.newmemo.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the widget stack with the non-archived, non-secure memos.
 */
public class StackWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(getApplicationContext());
    }

    static class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
        private final Context context;
        /**
         * Not final because each refresh swaps in the newly loaded list rather than editing this
         * one.
         */
        private List<Memo> memoList = new ArrayList<>();
        /**
         * Rebuilt in place on each refresh; getCount and getViewAt read only this list for text
         * and size.
         */
        private final List<WidgetItem> widgetItems = new ArrayList<>();

        StackRemoteViewsFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // widgetItems is cleared and refilled from this list right after, keeping the two the
            // same length and order; a position past either list's end throws in getViewAt.
            memoList = Utils.getNotes();
            widgetItems.clear();
            for (Memo memo : memoList) {
                widgetItems.add(new WidgetItem(memo.getMemoText()));
            }
        }

        @Override
        public void onDestroy() {
            memoList.clear();
            widgetItems.clear();
        }

        @Override
        public int getCount() {
            return widgetItems.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_item);
            rv.setTextViewText(R.id.widget_item, widgetItems.get(position).text);

            // Merged into the provider's TOAST_ACTION template, which opens this memo.
            Intent fillInIntent = new Intent();
            // The id is cast to a primitive long, so the extra is stored as a long value under
            // MEMO_ITEM.
            fillInIntent.putExtra(StackWidgetProvider.MEMO_ITEM, (long) memoList.get(position).getId());
            rv.setOnClickFillInIntent(R.id.widget_item, fillInIntent);
            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null asks the widget host to use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; with hasStableIds false, ids are not relied on to
            // match the same memo across refreshes.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
