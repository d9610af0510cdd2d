/*
 * Holds the editing state of one memo screen and writes it to the Sugar ORM database. The Intent
 * constructor decides whether the screen is a share from another app, an existing memo loaded by
 * its DATA id, or a new memo. Callers then add pending pictures, set the selected tags and canvas
 * bytes, and call saveAllData, which saves the memo, its new pictures, and the memo-picture and
 * memo-tag join rows. The initial picture and tag lists, filled through their setters, are the
 * baseline that isPictureListChanged and isTagListChanged compare against.
 */
package com.ralvatec.newmemo.activity;

import android.content.Intent;

import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoPictureJoin;
import com.ralvatec.newmemo.model.MemoTagJoin;
import com.ralvatec.newmemo.model.Picture;
import com.ralvatec.newmemo.model.Tag;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MemoImpl implements MemoInterface {

    /**
     * Null for a new or shared memo until saveAllData keeps the saved one; setStarred needs it to
     * be non-null.
     */
    private Memo memo;
    /**
     * Pictures added since the last save; saveAllData persists them and then clears this list.
     */
    private ArrayList<Picture> pictureArrayList;
    private List<Tag> tagArrayList;
    /**
     * Filled only by setInitialTagList, whose addAll appends, so each call adds to the baseline
     * instead of replacing it.
     */
    private final ArrayList<Tag>  initialTagArrayList;
    private ArrayList<Picture> initialPictureArrayList;
    private boolean isCameraOrGallery;
    private boolean isLabelScreenFromMemo;
    private boolean isFromShare;
    private boolean isNewMemo;
    /**
     * canvasBitmap is what saveAllData writes as the memo image, while oldCanvasBitmap keeps the
     * image the memo was opened with.
     */
    private byte[] canvasBitmap;
    private byte[] oldCanvasBitmap;
    private boolean isFromHome;
    private String type;
    private Intent intent;

    /**
     * Leaves memo and both picture lists null, so only tag and flag state can be used through this
     * constructor.
     */
    public MemoImpl(){
        tagArrayList = new ArrayList<>();
        initialTagArrayList = new ArrayList<>();
    }

    public MemoImpl(Intent gotIntent) {
        pictureArrayList = new ArrayList<>();
        tagArrayList = new ArrayList<>();
        initialPictureArrayList = new ArrayList<>();
        initialTagArrayList = new ArrayList<>();
        type = gotIntent.getType();
        intent = gotIntent;
        // A send action that carries a MIME type is content shared from another app, and it always
        // starts a new memo.
        if (Intent.ACTION_SEND.equals(gotIntent.getAction()) && type != null) {
            isNewMemo = true;
            isFromShare = true;
        } else {
            // Extras without AI_DATA are read as a request to open a stored memo whose id is the
            // DATA extra; a missing id defaults to 0, and an id with no row falls back to a new
            // memo.
            if (gotIntent.getExtras() != null && !gotIntent.getExtras().containsKey("AI_DATA")) {

                memo = SugarRecord.findById(Memo.class, gotIntent.getLongExtra("DATA", 0L));
                if (memo != null) {
                    // Both canvas fields start from the stored image, so they match until the
                    // canvas is redrawn.
                    setOldCanvasBitmap(memo.getImage());
                    setCanvasBitmap(memo.getImage());
                    isNewMemo = false;
                } else {
                    isNewMemo = true;
                }

            } else // New Memo
                isNewMemo = true;
        }
    }

    @Override
    public Memo getMemo() {
        return memo;
    }

    /**
     * Writes the canvas bytes into the given memo and saves it first, so memo.getId() is set for
     * the join rows that follow.
     */
    @Override
    public void saveAllData(Memo memo) {
        memo.setImage(getCanvasBitmap());
        SugarRecord.save(memo);
        for (Picture pictures : pictureArrayList) {
            SugarRecord.save(pictures);
            MemoPictureJoin memoPictureJoin = new MemoPictureJoin();
            memoPictureJoin.setMemoId(memo.getId());
            memoPictureJoin.setPictureId(pictures.getId());
            SugarRecord.save(memoPictureJoin);
        }
        // Clearing means a later save writes only the pictures added after this one.
        pictureArrayList.clear();
        // Tag sync adds a join for each selected tag that has none, then deletes joins whose tag
        // is no longer selected. Example: with A and B selected and joins for B and C, it adds a
        // join for A and appends it to memoTagList so the second pass keeps it, then deletes the C
        // join.
        List<MemoTagJoin> memoTagList = SugarRecord.find(MemoTagJoin.class, "MEMO_ID = " + memo.getId());
        boolean isLinked;
        for (int j = 0; j < tagArrayList.size(); j++) {
            isLinked = false;
            for (int i = 0; i < memoTagList.size(); i++) {
                if (tagArrayList.get(j).getId().equals(memoTagList.get(i).getTagId())) {
                    isLinked = true;
                }
            }
            if (!isLinked) {
                MemoTagJoin memoTagJoin = new MemoTagJoin();
                memoTagJoin.setMemoId(memo.getId());
                memoTagJoin.setTagId(tagArrayList.get(j).getId());
                SugarRecord.save(memoTagJoin);
                memoTagList.add(memoTagJoin);
            }
        }

        for (int i = 0; i < memoTagList.size(); i++) {
            isLinked = false;
            for (int j = 0; j < tagArrayList.size(); j++) {
                if (memoTagList.get(i).getTagId().equals(tagArrayList.get(j).getId())) {
                    isLinked = true;
                }
            }
            if (!isLinked) {
                SugarRecord.delete(memoTagList.get(i));
            }
        }
        // Keeping the saved memo and clearing isNewMemo makes later calls treat it as stored.
        this.memo = memo;
        isNewMemo = false;
    }

    @Override
    public void addPictureToList(Picture p) {
        pictureArrayList.add(p);
    }

    @Override
    public void removePictureFromList(Picture p) {
        pictureArrayList.remove(p);
    }

    @Override
    public void addTagToList(Tag tag) {
    }

    @Override
    public void removeTagFromList(Tag tag) {
    }

    @Override
    public void setInitialPictureList(List<Picture> pictureList) {
        this.initialPictureArrayList.addAll(pictureList);
    }

    @Override
    public void setInitialTagList(List<Tag> tagList) {
        this.initialTagArrayList.addAll(tagList);
    }

    @Override
    public boolean isFromHome() {
        return isFromHome;
    }

    @Override
    public void setFromHome(boolean isFromHome) {
        this.isFromHome = isFromHome;
    }

    @Override
    public boolean isFromShare() {
        return isFromShare;
    }

    @Override
    public boolean isNewMemo() {
        return isNewMemo;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public boolean isCameraOrGallery() {
        return isCameraOrGallery;
    }

    @Override
    public void setCameraOrGallery(boolean isCameraOrGallery) {
        this.isCameraOrGallery = isCameraOrGallery;
    }

    /**
     * Removes from the pending list every picture already in the initial list, then reports
     * whether any remain, so the pending list itself is changed. Example: pending P1 and P2 with
     * initial P1 leaves only P2 and returns true.
     */
    @Override
    public boolean isPictureListChanged() {
        ArrayList<Picture> pictures;
        // Iterating a copy lets the loop remove from pictureArrayList without a
        // ConcurrentModificationException.
        pictures = new ArrayList<>(pictureArrayList);
        for (Picture picture : pictures) {
            if (initialPictureArrayList.contains(picture)) {
                pictureArrayList.remove(picture);
            }
        }
        return (pictureArrayList.size() > 0);
    }

    /**
     * A size difference answers at once. With equal sizes it checks for a selected tag missing
     * from the initial list, then for an initial tag missing from the selection. Example: initial
     * A, B and selected A, C have equal sizes, but C is not in the initial list, so it returns
     * true.
     */
    @Override
    public boolean isTagListChanged() {
        if (tagArrayList.size() != initialTagArrayList.size()) {
            return true;
        }
        List<Tag> tagListAdd;
        List<Tag> tagListRemove;

        tagListAdd = new ArrayList<>(tagArrayList);
        for (Tag tag : tagArrayList) {
            if (initialTagArrayList.contains(tag)) {
                tagListAdd.remove(tag);
            }
        }
        if (tagListAdd.size() > 0) {
            return true;
        }

        tagListRemove = new ArrayList<>(initialTagArrayList);
        for (Tag tag : initialTagArrayList) {
            if (tagArrayList.contains(tag)) {
                tagListRemove.remove(tag);
            }
        }

        return (tagListRemove.size() > 0);
    }


    /**
     * Compares the lists as sets, so order and duplicates are ignored: [A, A, B] equals [B, A].
     */
    public static <T> boolean listEqualsNoOrder(List<T> l1, List<T> l2) {
        return new HashSet<T>(l1).equals(new HashSet<T>(l2));
    }

    @Override
    public boolean isLabelScreenFromMemo() {
        return isLabelScreenFromMemo;
    }

    @Override
    public void setLabelScreenFromMemo(boolean isLabelScreenFromMemo) {
        this.isLabelScreenFromMemo = isLabelScreenFromMemo;
    }

    /**
     * Stores the caller's list itself, not a copy, so the caller's later edits reach saveAllData
     * and isTagListChanged.
     */
    @Override
    public void setSelectedTagList(List<Tag> selectedTagList) {
        this.tagArrayList = selectedTagList;
    }

    @Override
    public void setCanvasBitmap(byte[] canvasBitmap) {
        this.canvasBitmap = canvasBitmap;
    }

    @Override
    public byte[] getCanvasBitmap() {
        return canvasBitmap;
    }

    @Override
    public void setOldCanvasBitmap(byte[] oldCanvasBitmap) {
        this.oldCanvasBitmap = oldCanvasBitmap;
    }

    @Override
    public byte[] getOldCanvasBitmap() {
        return oldCanvasBitmap;
    }

    /**
     * Flips the starred flag on the loaded memo in memory only; this method does not save it.
     */
    @Override
    public void setStarred() {
        memo.setStarred(!memo.isStarred());
    }
}
