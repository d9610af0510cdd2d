/*
 * A SugarRecord row with the note's text, title, date and time strings, a colour, an update time,
 * archive, star and secure flags, and an optional drawing. All state is plain fields reached
 * through getters and setters.
 */
package com.ralvatec.newmemo.model;

import com.orm.SugarRecord;

/**
 * A note, stored as a row of table MEMO. color is a palette index (1-5) or an ARGB colour; image
 * holds the drawing as PNG bytes.
 */
public class Memo extends SugarRecord {
    private String memoText, memoTitle, date, time;
    /**
     * An unset colour reads 0.
     */
    private int color;
    /**
     * A boxed Long, so it is null until set, and unboxing it then throws NullPointerException.
     */
    private Long updateTime;
    private boolean isArchived, starred, isSecure;
    /**
     * setImage and getImage pass the array reference itself, so changing that array changes this
     * memo's image.
     */
    private byte[] image;

    public String getMemoText() {
        return memoText;
    }

    public void setMemoText(String memoText) {
        this.memoText = memoText;
    }

    public String getMemoTitle() {
        return memoTitle;
    }

    public void setMemoTitle(String memoTitle) {
        this.memoTitle = memoTitle;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isArchived() {
        return isArchived;
    }

    public void setArchived(boolean archived) {
        isArchived = archived;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public void setSecure(boolean secure) {
        isSecure = secure;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
