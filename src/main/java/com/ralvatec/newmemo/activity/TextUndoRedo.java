/*
 * Records each text change as a Change holding the start offset, the removed text and the inserted
 * text, and replays changes in reverse. Undo puts the removed text back and redo re-applies the
 * insertion, each moving the entry to the other stack. The applying flag stops the watcher from
 * recording these replays, and any new user edit empties the redo stack.
 */
package com.ralvatec.newmemo.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Undo and redo history of the edits made in one EditText.
 */
public class TextUndoRedo {
    private final EditText editText;
    private final List<Change> undoList = new ArrayList<>();
    private final List<Change> redoList = new ArrayList<>();
    private boolean applying;

    public TextUndoRedo(EditText editText, TextChangeInfo info) {
        this.editText = editText;
        editText.addTextChangedListener(new TextWatcher() {
            // Holds the text about to be replaced, captured in beforeTextChanged and paired with
            // the inserted text in onTextChanged. The onTextChanged parameter of the same name
            // shadows it, hence this.before.
            private CharSequence before;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!applying) before = s.subSequence(start, start + count).toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (applying) return;
                // Example: typing 'd' at the end of 'abc' records Change(3, '', 'd'); undo then
                // replaces the range 3 to 4 with '' and restores 'abc'.
                undoList.add(new Change(start, this.before, s.subSequence(start, start + count).toString()));
                redoList.clear();
                info.textAction();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public boolean canUndo() {
        return !undoList.isEmpty();
    }

    /**
     * Call only when canUndo is true, because removing from an empty list throws
     * IndexOutOfBoundsException; exeRedo has the same rule with canRedo.
     */
    public void exeUndo() {
        Change change = undoList.remove(undoList.size() - 1);
        apply(change.start, change.after, change.before);
        redoList.add(change);
    }

    public boolean canRedo() {
        return !redoList.isEmpty();
    }

    public void exeRedo() {
        Change change = redoList.remove(redoList.size() - 1);
        apply(change.start, change.before, change.after);
        undoList.add(change);
    }

    public void cleanRecord() {
        undoList.clear();
        redoList.clear();
    }

    private void apply(int start, CharSequence remove, CharSequence insert) {
        applying = true;
        // Editable.replace fires the watcher synchronously, so applying must stay true around this
        // call.
        editText.getEditableText().replace(start, start + remove.length(), insert);
        applying = false;
        editText.setSelection(start + insert.length());
    }

    public interface TextChangeInfo {
        void textAction();
    }

    private static class Change {
        final int start;
        final CharSequence before;
        final CharSequence after;

        Change(int start, CharSequence before, CharSequence after) {
            this.start = start;
            this.before = before;
            this.after = after;
        }
    }
}
