/*
 * Checks MemoAdapter's search through CustomMatchFilterClass. A query matches a note's text or
 * title in any case, filtering runs asynchronously, and a new run reads the adapter's latest data.
 * until() waits for the published result before each assertion.
 */
package com.ralvatec.newmemo.adapter;

import static com.ralvatec.newmemo.activity.Screens.note;
import static com.ralvatec.newmemo.activity.Screens.until;
import static org.junit.Assert.assertEquals;

import com.ralvatec.newmemo.model.Memo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomMatchFilterClassTest {

    @Test
    public void matchesTextOrTitleInAnyCaseOverTheNewestData() throws Exception {
        Memo milk = note("Buy Milk", 1L);
        Memo man = note("call", 2L);
        man.setMemoTitle("MILKMAN");
        Memo other = note("other", 3L);
        // Only the context matters here; the other constructor arguments are passed as null.
        MemoAdapter adapter = new MemoAdapter(RuntimeEnvironment.getApplication(), null, (MemoCheckLayoutInterface) null, null);
        adapter.setInitialList(new ArrayList<>(List.of(milk, man, other)));

        adapter.filterList("mIlK");
        // "mIlK" matches the text "Buy Milk" and the title "MILKMAN", so two items remain in their
        // original order.
        until(() -> adapter.getItemCount() == 2);
        assertEquals(List.of(milk, man), adapter.getList());
        // A new run, on the filter's own thread, leaves the shown list alone until it publishes.
        List<Memo> shown = adapter.getList();
        // Calling performFiltering directly computes a result without publishing it, so the list
        // shown to the adapter must stay unchanged.
        ReflectionHelpers.<CustomMatchFilterClass>getField(adapter, "filter").performFiltering("other");
        assertEquals(List.of(milk, man), shown);
        // An empty query brings all three notes back in their original order.
        adapter.filterList("");
        until(() -> adapter.getItemCount() == 3);
        assertEquals(List.of(milk, man, other), adapter.getList());

        // updateData replaces the data being filtered, so the "o" query can only match notes in
        // the new list, and just one note matches.
        adapter.updateData(new ArrayList<>(List.of(other, milk)));
        adapter.filterList("o");
        until(() -> adapter.getItemCount() == 1);
        assertEquals(List.of(other), adapter.getList());
    }
}
