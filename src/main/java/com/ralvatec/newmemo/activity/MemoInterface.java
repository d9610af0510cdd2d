/*
 * Declares the contract between the memo screen and its state holder: flags read from the
 * launching Intent, pending picture and tag lists with their baselines, canvas image bytes, and
 * saveAllData, which persists everything at once.
 */
package com.ralvatec.newmemo.activity;

import android.content.Intent;

import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.Picture;
import com.ralvatec.newmemo.model.Tag;

import java.util.List;

public interface MemoInterface {
    Memo getMemo();

    void saveAllData(Memo memo);

    void addPictureToList(Picture p);

    void removePictureFromList(Picture p);

    void addTagToList(Tag tag);

    void removeTagFromList(Tag tag);

    void setInitialPictureList(List<Picture> pictureList);

    void setInitialTagList(List<Tag> tagList);

    boolean isFromHome();

    void setFromHome(boolean isFromHome);

    boolean isFromShare();

    boolean isNewMemo();

    String getType();

    Intent getIntent();

    boolean isCameraOrGallery();

    void setCameraOrGallery(boolean isCameraOrGallery);

    /**
     * These report whether the pending lists differ from the baselines set through
     * setInitialPictureList and setInitialTagList.
     */
    boolean isPictureListChanged();

    boolean isTagListChanged();

    boolean isLabelScreenFromMemo();

    void setLabelScreenFromMemo(boolean isLabelScreenFromMemo);

    void setSelectedTagList(List<Tag> selectedTagList);

    void setCanvasBitmap(byte[] bitmap);

    byte[] getCanvasBitmap();

    void setOldCanvasBitmap(byte[] bitmap);

    byte[] getOldCanvasBitmap();

    void setStarred();
}
