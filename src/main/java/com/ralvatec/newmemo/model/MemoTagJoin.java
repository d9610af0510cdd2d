/*
 * One row per memo and tag pair, so a memo can carry many tags and a tag can belong to many memos.
 * Nothing here stops the same pair from being stored twice.
 */
package com.ralvatec.newmemo.model;

import com.orm.SugarRecord;

/**
 * Join row that links one memo id to one tag id.
 */
public class MemoTagJoin extends SugarRecord {
    private Long memoId;
    private Long tagId;

    public Long getMemoId() {
        return memoId;
    }

    public void setMemoId(Long memoId) {
        this.memoId = memoId;
    }

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }
}
