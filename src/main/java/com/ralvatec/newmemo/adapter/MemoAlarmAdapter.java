/*
 * Shows MemoAlarm reminders as reminder_item rows, each with the memo text, a formatted date, an
 * optional title and a delete icon, all colored white or black by Utils.isDarkMode. The delete
 * icon opens a confirmation dialog. A confirmed delete turns the alarm off through
 * Utils.setAlarm(false, ...), removes the record with SugarRecord and drops the row with
 * deleteItem. A choice mode, held in mIsInChoiceMode and mSelectedItems, hides the delete icons
 * and shades selected rows gray. beginChoiceMode starts it, switchSelectedState toggles single
 * rows, and clearSelectedState ends it.
 */
package com.ralvatec.newmemo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.model.MemoAlarm;
import com.ralvatec.newmemo.util.Utils;
import com.orm.SugarRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A custom memoAdapterRemaind for the recyclerView
 */

public class MemoAlarmAdapter extends GenericRecyclerView<MemoAlarm>
{

    private boolean mIsInChoiceMode;
    private final Context context;
    /**
     * Formats dates in the device's default locale as day without a leading zero, abbreviated
     * month, four-digit year and a 12-hour clock with an AM/PM marker.
     */
    final SimpleDateFormat myDateFormat = new SimpleDateFormat("d MMM yyyy hh:mm a", Locale.getDefault());

    // Selected items
    private List<MemoAlarm> mSelectedItems = new ArrayList<>();

    /**
     * Standard constructor
     *
     * @param context The context
     */
    public MemoAlarmAdapter(Context context, OnViewHolderClick listener, Activity activity)
    {
        super(context, listener);
        this.context = context;
    }

    @Override
    protected View createView(Context context, ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.reminder_item, parent, false);
    }

    @Override
    protected void bindView(final MemoAlarm alarm, ViewHolder holder)
    {
        if(alarm != null)
        {
            final TextView tvMemo = (TextView) holder.getView(R.id.memotext);
            tvMemo.setText(alarm.getMemoText());

            final TextView tvTime = (TextView) holder.getView(R.id.time);
            tvTime.setText(myDateFormat.format(alarm.getDate()));

            final TextView tvMemoTitle = (TextView) holder.getView(R.id.memoTitle);
            // TextUtils.isEmpty treats null and "" alike, so a missing title both collapses the
            // view with GONE and clears any text left from a recycled row.
            tvMemoTitle.setVisibility(TextUtils.isEmpty(alarm.getMemoTitle())?View.GONE:View.VISIBLE);
            tvMemoTitle.setText(TextUtils.isEmpty(alarm.getMemoTitle())?"":alarm.getMemoTitle());

            ImageView delete =  (ImageView) holder.getView(R.id.delete);
            if(Utils.isDarkMode(context)) {
                // MULTIPLY tints the icon toward the text color of the current theme.
                delete.setColorFilter(ContextCompat.getColor(context, android.R.color.white), android.graphics.PorterDuff.Mode.MULTIPLY);
                tvMemo.setTextColor(ContextCompat.getColor(context,android.R.color.white));
                tvTime.setTextColor(ContextCompat.getColor(context,android.R.color.white));
                tvMemoTitle.setTextColor(ContextCompat.getColor(context,android.R.color.white));
            } else {
                delete.setColorFilter(ContextCompat.getColor(context, android.R.color.black), android.graphics.PorterDuff.Mode.MULTIPLY);
                tvMemo.setTextColor(ContextCompat.getColor(context,android.R.color.black));
                tvTime.setTextColor(ContextCompat.getColor(context,android.R.color.black));
                tvMemoTitle.setTextColor(ContextCompat.getColor(context,android.R.color.black));
            }
            // The listener is replaced on every bind, so a recycled holder always captures the
            // alarm it currently shows.
            delete.setOnClickListener(v -> {
                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    switch (which)
                    {
                        // Confirming turns the alarm off before its record is deleted, then
                        // removes the row from the adapter's list.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes button clicked
                            Utils.setAlarm(false, alarm);
                            SugarRecord.delete(alarm);
                            deleteItem(alarm);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //do nothing

                            break;
                    }
                };
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                builder1.setTitle(context.getString(R.string.dialog_confirm_delete))
                        .setMessage(context.getString(R.string.dialog_delete_confirm))
                        .setPositiveButton(context.getString(R.string.delete_note_yes), dialogClickListener)
                        .setNegativeButton(context.getString(R.string.delete_note_no), dialogClickListener).show();
            });

            // INVISIBLE, unlike GONE, keeps the delete icon's space, so rows keep their layout
            // when choice mode starts.
            if(!mIsInChoiceMode) {
                delete.setVisibility(View.VISIBLE);
                holder.getView(R.id.memo_item_parent_layout).setBackgroundColor(Utils.isDarkMode(context)?context.getResources().getColor(R.color.default_note_bk):context.getResources().getColor(android.R.color.white));
            } else {
                delete.setVisibility(View.INVISIBLE);
                holder.getView(R.id.memo_item_parent_layout).setBackgroundColor(isSelected(alarm) ? context.getResources().getColor(android.R.color.darker_gray) : Utils.isDarkMode(context)?context.getResources().getColor(R.color.default_note_bk):context.getResources().getColor(android.R.color.white));
            }


            // Reapplies the stored alarm state through Utils.setAlarm each time a row binds, not
            // only when an alarm changes.
            Utils.setAlarm(alarm.isAlarmSet(), alarm);
        }
    }

    /**
     * Check if the given alarm is selected
     * @param alarm the alarm
     * @return true if selected, false otherwise
     */
    public boolean isSelected(MemoAlarm alarm)
    {
        // Tests membership with MemoAlarm's equals, on a fresh copy of the selection.
        return getSelectedItems().contains(alarm);
    }

    public void beginChoiceMode()
    {
        // Starts choice mode with an empty selection and rebinds every row, so every delete icon
        // is hidden and rows get their unselected background.
        mSelectedItems = new ArrayList<>();
        mIsInChoiceMode = true;
        notifyDataSetChanged();
    }

    /**
     * Adds the alarm if it is not selected and removes it if it is, then redraws only the row at
     * position, so position must be that alarm's row.
     */
    public void switchSelectedState(final MemoAlarm alarm, final int position)
    {
        if(mSelectedItems.contains(alarm))
        {
            mSelectedItems.remove(alarm);
        } else
        {
            mSelectedItems.add(alarm);
        }
        notifyItemChanged(position);
    }

    public void clearSelectedState()
    {
        // Rebinds all rows after leaving choice mode, which brings the delete icons back and
        // resets the backgrounds.
        mSelectedItems.clear();
        setIsInChoiceMode(false);
        notifyDataSetChanged();
    }

    public int getSelectedItemCount()
    {
        return mSelectedItems.size();
    }

    public List<MemoAlarm> getSelectedItems()
    {
        // Returns a copy, so callers can't change the selection through it.
        return new ArrayList<>(mSelectedItems);
    }

    /**
     * Doesn't refresh any rows; the caller must notify the adapter for the views to follow.
     */
    public void setIsInChoiceMode(boolean isInChoiceMode) { mIsInChoiceMode = isInChoiceMode; }

    public boolean getIsInChoiceMode() { return  mIsInChoiceMode; }
}
