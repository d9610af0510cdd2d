/*
 * Checks Utils note queries and tag assignment on notes, tags and joins made with the statically
 * imported Screens helpers. The first test builds six notes covering the archived, starred and
 * secure combinations, then checks each list, its IN and NOT IN variants and their order. The
 * second drives the tag dialog opened by Utils.assignTag and checks the stored MemoTagJoin rows.
 */
package com.ralvatec.newmemo.util;

import static com.ralvatec.newmemo.activity.Screens.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoTagJoin;
import com.ralvatec.newmemo.model.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void listQueriesKeepArchivedAndSecureNotesApart() {
        // Going by the expected lists, note's third argument marks archived, the fourth starred
        // and the fifth secure. By default the lists put the higher second argument first, so star
        // (2) comes before plain (1).
        Memo plain = note("plain", 1L);
        note("star", 2L, false, true);
        Memo arch = note("arch", 3L, true);
        Memo archStar = note("archStar", 4L, true, true);
        Memo sec = note("sec", 5L, false, true, true);
        note("secArch", 6L, true, false, true);

        // Secure notes appear only in getSecuredNonArchivedNotes, and secArch, being archived as
        // well, appears in none of these lists.
        assertEquals(List.of("star", "plain"), texts(Utils.getNotes()));
        assertEquals(List.of("archStar", "arch"), texts(Utils.getArchiveNotes()));
        assertEquals(List.of("archStar", "star"), texts(Utils.getStarredNotes()));
        assertEquals(List.of("sec"), texts(Utils.getSecuredNonArchivedNotes()));
        assertEquals(List.of("archStar", "arch", "star", "plain"), texts(Utils.getAllNotesExceptSecure()));

        // A literal "( id, id, ... )" list that leaves out star and secArch, so star turns up only
        // in the NOT IN query.
        String in = "( " + plain.getId() + ", " + arch.getId() + ", " + archStar.getId() + ", " + sec.getId() + " )";
        assertEquals(List.of("plain"), texts(Utils.getNotesIN(in)));
        assertEquals(List.of("archStar", "arch"), texts(Utils.getArchiveNotesIN(in)));
        assertEquals(List.of("archStar"), texts(Utils.getStarredNotesIN(in)));
        assertEquals(List.of("sec"), texts(Utils.getSecuredNotesIN(in)));
        assertEquals(List.of("archStar", "arch", "plain"), texts(Utils.getAllNotesExceptSecureIN(in)));
        assertEquals(List.of("star"), texts(Utils.getAllNotesExceptSecureNotIN(in)));

        // Switching the sort preference flips the same two notes to plain, then star.
        AppPreferenceManager.setBoolean("SORT_BY_CREATION_DATE", true);
        assertEquals(List.of("plain", "star"), texts(Utils.getNotes()));
    }

    @Test
    public void assignTagAddsChosenJoinsOnceAndDropsTheRest() {
        assertEquals("Default", Utils.getTagList().get(0).getTagName());
        Tag work = tag("Work");
        Tag home = tag("Home");
        Tag car = tag("Car");
        Memo memo = note("m", 1L);
        join(memo, work);
        join(memo, car);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // After these dialog steps the joins must be exactly work and home: car is dropped, and
        // work, already joined, is not stored twice.
        Utils.assignTag(activity, memo);
        dialog(0);
        dialog(1);
        dialog(-1);
        List<Long> tagIds = new ArrayList<>();
        for (MemoTagJoin join : MemoTagJoin.listAll(MemoTagJoin.class, "TAG_ID")) tagIds.add(join.getTagId());
        assertEquals(List.of(work.getId(), home.getId()), tagIds);

        // Run again with only dialog(-1), the memo is expected to end with no joins at all.
        Utils.assignTag(activity, memo);
        dialog(-1);
        assertEquals(0, MemoTagJoin.count(MemoTagJoin.class));
    }
}
