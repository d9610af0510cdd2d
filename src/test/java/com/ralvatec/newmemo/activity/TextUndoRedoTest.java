/*
 * Checks that TextUndoRedo records each edit of an EditText as one step. The test walks back
 * through those steps, redoes one, and confirms that a fresh edit discards the redo history. The
 * edits give "one", "one two", "1 two" and "1". Undo returns "1 two", two more undos return "one",
 * and redo returns "one two". Appending "!" then clears the redo history, and three undos empty
 * the field.
 */
package com.ralvatec.newmemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextUndoRedoTest {
    @Test
    public void undoAndRedoWalkTheEditsAndANewEditDropsTheRedos() {
        EditText text = new EditText(RuntimeEnvironment.getApplication());
        // The second argument is a callback with nothing to do in this test.
        TextUndoRedo tur = new TextUndoRedo(text, () -> { });
        text.append("one");
        text.append(" two");
        // The replace of "one" by "1" counts as a single step, so one undo restores "one two".
        text.getText().replace(0, 3, "1");
        text.getText().delete(1, 5);
        tur.exeUndo();
        assertEquals("1 two", text.getText().toString());
        tur.exeUndo();
        tur.exeUndo();
        assertEquals("one", text.getText().toString());
        tur.exeRedo();
        assertEquals("one two", text.getText().toString());
        text.append("!");
        assertFalse(tur.canRedo());
        // The three undos remove "!", " two" and "one", leaving "" with no step left to undo.
        tur.exeUndo();
        tur.exeUndo();
        tur.exeUndo();
        assertEquals("", text.getText().toString());
        assertFalse(tur.canUndo());
    }
}
