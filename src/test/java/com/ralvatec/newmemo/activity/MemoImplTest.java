/*
 * Checks that saving a note through MemoImpl brings its MemoTagJoin rows in line with the chosen
 * tags. A link to a tag that is still chosen is left as it is. A newly chosen tag gets a new link,
 * and a tag no longer chosen loses its link.
 */
package com.ralvatec.newmemo.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.orm.SugarRecord;
import com.ralvatec.newmemo.Editor;
import com.ralvatec.newmemo.model.MemoTagJoin;
import com.ralvatec.newmemo.model.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemoImplTest {
    /**
     * Saves a link between a note and a tag and returns the new row's id.
     */
    private static long join(long memoId, long tagId) {
        MemoTagJoin join = new MemoTagJoin();
        join.setMemoId(memoId);
        join.setTagId(tagId);
        return SugarRecord.save(join);
    }

    @Test
    public void saveAllDataKeepsLinkedTagsAddsChosenOnesAndDropsTheRest() {
        for (long id = 200; id <= 202; id++) {
            Tag tag = new Tag();
            // Fixed ids let the query below name the tags directly.
            tag.setId(id);
            tag.setTagName("t" + id);
            SugarRecord.save(tag);
        }
        long memoId = Editor.note("x", 1);
        long kept = join(memoId, 200);
        join(memoId, 202);

        // MemoImpl loads the note whose id is in the "DATA" extra.
        MemoImpl impl = new MemoImpl(new Intent().putExtra("DATA", memoId));
        List<Tag> chosen = new ArrayList<>(SugarRecord.find(Tag.class, "ID IN (200, 201)"));
        impl.setSelectedTagList(chosen);
        impl.saveAllData(impl.getMemo());

        // Sorted by tag id the links are 200 then 201; the first keeping its original row id shows
        // it was not recreated, and the link to 202 is gone.
        List<MemoTagJoin> joins = SugarRecord.listAll(MemoTagJoin.class, "TAG_ID");
        assertEquals(2, joins.size());
        assertEquals(kept, (long) joins.get(0).getId());
        assertEquals(201L, (long) joins.get(1).getTagId());
    }
}
