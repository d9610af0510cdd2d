/*
 * Shows a multi-choice dialog of every tag except the first entry from Utils.getTagList, with the
 * memo's current tags pre-checked. Each tick or untick changes both memTagList and the memo at
 * once. Subclasses receive the OK, Cancel and add-tag actions through the three abstract
 * callbacks. Cancel does not undo ticks already applied.
 */
package com.ralvatec.newmemo.util;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.LabelActivity;
import com.ralvatec.newmemo.activity.MemoImpl;
import com.ralvatec.newmemo.model.Tag;

import java.util.List;

public abstract class DialogUtil {
    public abstract void cancelPressed();

    public abstract void okPressed(List<Tag> tagList);

    public abstract void addLabel();


    public void showTagListDialog(final Context context, final List<Tag> memTagList, String title, final MemoImpl memo, final boolean isLabelAdd) {
        final List<Tag> alTag = Utils.getTagList();
        // Drops the first entry of the tag list, which therefore must not be empty, so that entry
        // is never offered.
        alTag.remove(0);
        String tagListArray[] = new String[alTag.size()];
        for (int index = 0; index < tagListArray.length; index++) {
            tagListArray[index] = alTag.get(index).getTagName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        boolean[] checkValues = new boolean[tagListArray.length];
        for (int index = 0; index < alTag.size(); index++) {
            // Pre-checking depends on Tag's equals, because contains compares the memo's tags with
            // the full list.
            if (memTagList.contains(alTag.get(index))) {
                checkValues[index] = true;
            } else {
                checkValues[index] = false;
            }
        }
        builder.setMultiChoiceItems(tagListArray, checkValues, (dialog, which, isChecked) -> {
            // The contains check keeps a tag from being added twice to memTagList and the memo.
            if (isChecked && !memTagList.contains(alTag.get(which))) {
                memTagList.add(alTag.get(which));
                memo.addTagToList(alTag.get(which));
            } else {
                // An untick removes the tag only if it is present, so unticking a tag that was
                // never added changes nothing.
                if (memTagList.contains(alTag.get(which))) {
                    memTagList.remove(alTag.get(which));
                    memo.removeTagFromList(alTag.get(which));
                }
            }
        });
        // OK hands back the same memTagList that the ticks already changed, not a copy.
        builder.setPositiveButton(context.getString(R.string.ok_button), (dialog, which) -> okPressed(memTagList));
        builder.setNegativeButton(context.getString(R.string.cancel_button), (dialog, which) -> cancelPressed());
        // When isLabelAdd is true the subclass handles adding a tag; otherwise LabelActivity is
        // opened.
        builder.setNeutralButton(context.getString(R.string.add_tag), (dialog, which) -> {
            if (isLabelAdd)
                addLabel();
            else {
                Intent i = new Intent(context, LabelActivity.class);
                context.startActivity(i);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
