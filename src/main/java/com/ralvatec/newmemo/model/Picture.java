/*
 * A SugarRecord row holding only a file path; nothing in this class creates, reads or deletes the
 * file itself.
 */
package com.ralvatec.newmemo.model;

import com.orm.SugarRecord;

/**
 * A picture attached to a note: pictureName is the absolute path of its stored file.
 */
public class Picture extends SugarRecord {
    private String pictureName;

    public String getPictureName() {
        return pictureName;
    }

    public void setPictureName(String pictureName) {
        this.pictureName = pictureName;
    }
}
