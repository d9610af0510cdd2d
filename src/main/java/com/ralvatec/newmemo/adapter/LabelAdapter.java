/*
 * Shows Tag records as rows of label_list_item, with an edit and a delete button on each row. In
 * dark mode the icons and name are tinted white and the row gets the default note background;
 * otherwise they are tinted black. Delete asks for confirmation and then removes the tag from both
 * the database and the adapter. Edit opens a prefilled text dialog. If the hosting LabelActivity
 * already has that name, a Snackbar is shown; otherwise the tag is saved and the whole tag list is
 * reloaded. Dragging and swiping do nothing here.
 */
package com.ralvatec.newmemo.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.LabelActivity;
import com.ralvatec.newmemo.model.Tag;
import com.ralvatec.newmemo.util.Utils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.orm.SugarRecord;

public class LabelAdapter extends GenericRecyclerView<Tag> implements ItemTouchHelperAdapter {
    /**
     * Used both for resources and as the owner of the dialogs built in bindView.
     */
    private final Context context;
    /**
     * Must be a LabelActivity, because the edit handler casts it to check for duplicate names. Its
     * content view anchors the Snackbar.
     */
    private final Activity activity;

    public LabelAdapter(Context context, OnViewHolderClick listener, Activity activity){
        super(context,listener);
        this.context = context;
        this.activity = activity;
    }

    @Override
    protected View createView(Context context, ViewGroup viewGroup, int typeId) {
        // attachToRoot is false because the RecyclerView attaches the returned row itself.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.label_list_item, viewGroup, false);
    }

    @Override
    protected void bindView(final Tag tag, ViewHolder holder) {
        // A null tag leaves the recycled row exactly as it was last bound.
        if (tag!=null) {
            TextView tagName  = (TextView) holder.getView(R.id.tagName);
            tagName.setText(tag.getTagName());

            // MULTIPLY multiplies each icon pixel by the filter colour. White therefore leaves the
            // icon unchanged, and black turns every opaque pixel black.
            if(Utils.isDarkMode(context)){
                ((ImageView)holder.getView(R.id.deleteTag)).setColorFilter(ContextCompat.getColor(context, android.R.color.white), android.graphics.PorterDuff.Mode.MULTIPLY);
                ((ImageView)holder.getView(R.id.editTag)).setColorFilter(ContextCompat.getColor(context, android.R.color.white), android.graphics.PorterDuff.Mode.MULTIPLY);

                tagName.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                holder.getView(R.id.memo_item_parent_layout).setBackgroundColor(context.getResources().getColor(R.color.default_note_bk));
            }else{
                ((ImageView)holder.getView(R.id.deleteTag)).setColorFilter(ContextCompat.getColor(context, android.R.color.black), android.graphics.PorterDuff.Mode.MULTIPLY);
                ((ImageView)holder.getView(R.id.editTag)).setColorFilter(ContextCompat.getColor(context, android.R.color.black), android.graphics.PorterDuff.Mode.MULTIPLY);

                tagName.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            }

            // The listener is set again on every bind, so a recycled row always acts on the tag it
            // currently shows.
            holder.getView(R.id.deleteTag).setOnClickListener(view -> {
                new MaterialDialog.Builder(context)
                        .titleColor(ContextCompat.getColor(context, Utils.colorMode(context)))
                        .contentColor(ContextCompat.getColor(context, Utils.colorMode(context)))
                        .limitIconToDefaultSize()
                        .title(context.getString(R.string.delete_tag))
                        .content(tag.getTagName())
                        .positiveText(context.getString(R.string.delete_button))
                        .negativeText(context.getString(R.string.cancel_button))
                        .onPositive((dialog, which) -> {
                            // The record is removed from the database first; deleteItem then drops
                            // it from the adapter's list so the row disappears.
                            SugarRecord.delete(tag);
                            deleteItem(tag);
                        })
                        .show();
            });

            // The dialog is prefilled with the current name. The false argument makes the dialog
            // refuse an empty name, so an empty string never reaches the duplicate check.
            holder.getView(R.id.editTag).setOnClickListener(view -> new MaterialDialog.Builder(context)
                    .titleColor(ContextCompat.getColor(context, Utils.colorMode(context)))
                    .contentColor(ContextCompat.getColor(context, Utils.colorMode(context)))
                    .title(context.getString(R.string.edit_tag))
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input(null, tag.getTagName(), false, (dialog, input) -> {
                        // The hosting activity decides whether the typed name already exists. If
                        // it does, the tag is left unchanged.
                        if (((LabelActivity) activity).checkIfTagPresent(input.toString())) {
                            Snackbar.make(activity.findViewById(android.R.id.content), context.getString(R.string.snackbar_tag_already_added), Snackbar.LENGTH_LONG).show();
                        } else {
                            tag.setTagName(input.toString());
                            SugarRecord.save(tag);
                            // Instead of updating only the edited row, the adapter reloads the
                            // full tag list from the database, so the saved name and order come
                            // from storage.
                            refreshList(Utils.getTagList());
                        }
                    }).show());

            // A tag named Default, in any letter case, can be neither edited nor deleted. Both
            // branches set visibility because rows are recycled; a row reused from the Default tag
            // would otherwise keep its buttons hidden.
            if ("Default".equalsIgnoreCase(tag.getTagName())) {
                holder.getView(R.id.editTag).setVisibility(View.GONE);
                holder.getView(R.id.deleteTag).setVisibility(View.GONE);
            } else {
                holder.getView(R.id.editTag).setVisibility(View.VISIBLE);
                holder.getView(R.id.deleteTag).setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Returning false rejects the move, so label order cannot be changed by dragging.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }

    /**
     * Swipe dismissal is ignored, so tags can only be removed through the delete button.
     */
    @Override
    public void onItemDismiss(View parentLayout, int position) {

    }
}
