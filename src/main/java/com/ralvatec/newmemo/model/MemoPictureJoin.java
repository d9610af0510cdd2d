/*
 * Stores one memo–picture pair as a Sugar ORM row; several rows may share a memoId or a pictureId,
 * which lets one memo link to many pictures.
 */
package com.ralvatec.newmemo.model;

import com.orm.dsl.Table;

import java.io.Serializable;

@Table
public class MemoPictureJoin implements Serializable {

    private Long memoId;
    private Long pictureId;
    private Long id;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public Long getMemoId() {
        return memoId;
    }

    public void setMemoId(Long memoId) {
        this.memoId = memoId;
    }

    public Long getPictureId() {
        return pictureId;
    }

    public void setPictureId(Long pictureId) {
        this.pictureId = pictureId;
    }
}
