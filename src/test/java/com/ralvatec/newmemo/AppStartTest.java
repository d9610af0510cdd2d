/*
 * Saves one memo directly through Sugar ORM before launch, then starts MainActivity. It checks
 * that the home list shows exactly one row once pending main-thread work has run.
 */
package com.ralvatec.newmemo;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.orm.SugarRecord;
import com.ralvatec.newmemo.activity.MainActivity;
import com.ralvatec.newmemo.model.Memo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityListsASavedNote() {
        Memo memo = new Memo();
        memo.setMemoText("Buy milk");
        memo.setDate("16 Dec 2026");
        memo.setTime("10:00 am");
        memo.setUpdateTime(1L);
        SugarRecord.save(memo);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during startup, such as loading the list, before the adapter count is
        // read.
        ShadowLooper.idleMainLooper();

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
