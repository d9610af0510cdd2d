/*
 * Binds stored AI messages into rows showing text, date and time, plus an options popup to delete,
 * share or edit a message as a note. It also keeps a multi-selection for the host activity. Text
 * and icon colours follow dark mode. The choice-mode flag and the selected list are private state.
 * The activity drives them through beginChoiceMode, switchSelectedState and clearSelectedState,
 * and reads copies through getSelectedItems. While choice mode is on, rows hide the options icon
 * and mark selection only by background colour.
 */
package com.ralvatec.newmemo.ai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.adapter.GenericRecyclerView;
import com.ralvatec.newmemo.adapter.ItemTouchHelperAdapter;
import com.ralvatec.newmemo.model.AIMessage;
import com.ralvatec.newmemo.util.Utils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

public class AIMessageAdapter extends GenericRecyclerView<AIMessage> implements ItemTouchHelperAdapter {

    private boolean mIsInChoiceMode;
    /**
     * Membership is tested with List.contains, so it follows AIMessage.equals. beginChoiceMode
     * replaces this list and clearSelectedState empties it.
     */
    private List<AIMessage> mSelectedItems = new ArrayList<>();
    private final Context context;

    /**
     * Kept separately from the context so the edit action can start the note editor and then
     * finish this screen.
     */
    private final Activity activity;

    public AIMessageAdapter(Context context, OnViewHolderClick listener, Activity activity) {
        super(context, listener);
        this.context = context;
        this.activity = activity;
    }

    @Override
    protected View createView(Context context, ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView attaches row views itself.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.ai_item, parent, false);
    }

    @Override
    protected void bindView(AIMessage aiMessage, ViewHolder holder) {
        // A null item sets nothing, so the row's views keep whatever they showed before.
        if (aiMessage != null) {
            ExpandableTextView ed = (ExpandableTextView) holder.getView(R.id.ai_text);
            ed.setText(aiMessage.getMessage());
            // The inner text view of the ExpandableTextView, recoloured below together with the
            // date and time.
            TextView expandableT = (TextView) holder.getView(R.id.expandable_text);
            TextView ai_date = (TextView) holder.getView(R.id.ai_date);
            ai_date.setText(aiMessage.getDate());
            TextView ai_time = (TextView) holder.getView(R.id.ai_time);
            ai_time.setText(aiMessage.getTime());

            // The theme decides the colour: white on dark and black on light. The options icon is
            // tinted with MULTIPLY.
            if (Utils.isDarkMode(context)) {
                ImageView options = (ImageView) holder.getView(R.id.options);
                options.setColorFilter(ContextCompat.getColor(context, android.R.color.white), PorterDuff.Mode.MULTIPLY);
                ai_date.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                ai_time.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                expandableT.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            } else {
                ImageView options = (ImageView) holder.getView(R.id.options);
                options.setColorFilter(ContextCompat.getColor(context, android.R.color.black), PorterDuff.Mode.MULTIPLY);
                ai_date.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                ai_time.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                expandableT.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            }

            // In normal mode the options icon is shown, and the background is colorPrimary in dark
            // mode or white in light mode.
            if (!mIsInChoiceMode) {
                holder.getView(R.id.options).setVisibility(View.VISIBLE);
                if (Utils.isDarkMode(context)) {
                    holder.getView(R.id.memo_item_parent_layout).setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                } else {
                    holder.getView(R.id.memo_item_parent_layout).setBackgroundColor(context.getResources().getColor(android.R.color.white));
                }
            } else {
                // In choice mode the background marks selection: dark gray when selected and the
                // theme's usual background otherwise.
                holder.getView(R.id.options).setVisibility(View.GONE);
                holder.getView(R.id.memo_item_parent_layout).setBackgroundColor(isSelected(aiMessage) ?
                        context.getResources().getColor(android.R.color.darker_gray) :
                        context.getResources().getColor(Utils.isDarkMode(context) ? R.color.colorPrimary : android.R.color.white));
            }

            // Set on every bind, replacing the previous listener, so the popup always acts on the
            // message currently bound to this row.
            holder.getView(R.id.options).setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(context, holder.getView(R.id.options));
                popup.inflate(R.menu.ai_item_menu);
                popup.setOnMenuItemClickListener(menuItem -> {
                    if (R.id.action_memo_delete == menuItem.getItemId()) {
                        new MaterialDialog.Builder(context)
                                .titleColor(ContextCompat.getColor(context, Utils.colorMode(context)))
                                .contentColor(ContextCompat.getColor(context, Utils.colorMode(context)))
                                .limitIconToDefaultSize()
                                .title(context.getString(R.string.dialog_title_ai_delete))
                                .content(aiMessage.getMessage())
                                .positiveText(context.getString(R.string.delete_button))
                                .negativeText(context.getString(R.string.cancel_button))
                                .onPositive((dialog, which) -> {
                                    // The record is removed from the database first, then the item
                                    // is removed from the adapter.
                                    SugarRecord.delete(aiMessage);
                                    deleteItem(aiMessage);
                                }).show();
                    } else if (R.id.action_memo_share == menuItem.getItemId()) {
                        Utils.shareAIResponses(aiMessage, context);
                    } else if (R.id.action_memo_edit == menuItem.getItemId()) {
                        // The message text is passed as the "AI_DATA" extra, and this screen is
                        // finished so it is no longer on the back stack.
                        activity.startActivity(new Intent(activity,
                                CreateUpdateNoteActivity.class).putExtra("AI_DATA", aiMessage.getMessage()));
                        activity.finish();
                    }
                    // Returns false for every item, including the handled ones.
                    return false;
                });
                popup.show();
            });
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Reordering is not supported: moves are refused, and dismiss does nothing.
        return false;
    }

    @Override
    public void onItemDismiss(View view, int position) {

    }

    public boolean isSelected(AIMessage item) {
        // Checks against a copy of the selection; contains relies on AIMessage.equals.
        return getSelectedItems().contains(item);
    }

    /**
     * Starts with a fresh empty selection and rebinds every row so that all options icons hide.
     */
    public void beginChoiceMode() {
        mSelectedItems = new ArrayList<>();
        mIsInChoiceMode = true;
        notifyDataSetChanged();
    }

    /**
     * Toggles membership and redraws only that row. For example, from [A], toggling A gives [],
     * then toggling B gives [B].
     */
    public void switchSelectedState(AIMessage aiMessage, int position) {
        if (mSelectedItems.contains(aiMessage)) {
            mSelectedItems.remove(aiMessage);
        } else {
            mSelectedItems.add(aiMessage);
        }
        notifyItemChanged(position);
    }

    /**
     * Empties the selection, ends choice mode and rebinds all rows to their normal look.
     */
    public void clearSelectedState() {
        mSelectedItems.clear();
        setIsInChoiceMode(false);
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    /**
     * Returns a copy, so callers can change or keep the list without touching the selection, and
     * clearing the selection later does not empty a list they hold.
     */
    public List<AIMessage> getSelectedItems() {
        return new ArrayList<>(mSelectedItems);
    }

    /**
     * Does not refresh any rows; callers must notify afterwards, as showToolBarIcons does.
     */
    public void setIsInChoiceMode(boolean isInChoiceMode) {
        this.mIsInChoiceMode = isInChoiceMode;
    }

    public boolean getIsInChoiceMode(){
        return mIsInChoiceMode;
    }
}
