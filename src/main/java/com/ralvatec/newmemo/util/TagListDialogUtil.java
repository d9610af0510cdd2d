/*
 * Shows an unchecked multi-choice dialog of every tag except the first entry and collects the
 * ticked tags in a new list. Nothing outside the dialog changes until OK passes that list to
 * okPressed.
 */
package com.ralvatec.newmemo.util;

import android.app.AlertDialog;
import android.content.Context;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.model.Tag;

import java.util.ArrayList;
import java.util.List;

public abstract class TagListDialogUtil {
    public abstract void cancelPressed();

    public abstract void okPressed(List<Tag> tagList);


    public void showTagListDialog(final Context context, String title) {
        final List<Tag> alTag = Utils.getTagList();
        final List<Tag> memTagList = new ArrayList<>();
        // The first entry is dropped, so the tag list must not be empty.
        alTag.remove(0);
        String tagListArray[] = new String[alTag.size()];
        for (int index = 0; index < tagListArray.length; index++) {
            tagListArray[index] = alTag.get(index).getTagName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // A null checked array starts every item unticked.
        builder.setMultiChoiceItems(tagListArray, null, (dialog, which, isChecked) -> {
            if (isChecked) {
                memTagList.add(alTag.get(which));
            } else {
                // Unticking removes by Tag equals.
                memTagList.remove(alTag.get(which));
            }
        });
        builder.setPositiveButton(context.getString(R.string.ok_button), (dialog, which) -> okPressed(memTagList));
        builder.setNegativeButton(context.getString(R.string.cancel_button), (dialog, which) -> cancelPressed());
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
