/*
 * Holds one scheduled reminder as a Sugar ORM table row. The row stores the id of the memo it
 * belongs to, copies of that memo's title and text, the alarm date and whether the alarm is still
 * armed. The class is Serializable so that a whole instance can travel inside an Intent bundle to
 * MemoAlarmReceiver.
 */
package com.ralvatec.newmemo.model;

import com.orm.dsl.Table;

import java.io.Serializable;
import java.util.Date;

@Table
public class MemoAlarm implements Serializable {
    /**
     * MemoAlarmReceiver narrows this id with intValue() and uses it as both the PendingIntent
     * request code and the notification id.
     */
    private Long id;
    private String memoText, memoTitle;
    private Long memoId;
    private boolean alarmSet;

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

    public boolean isAlarmSet() {
        return alarmSet;
    }

    public void setAlarmSet(boolean alarmSet) {
        this.alarmSet = alarmSet;
    }

    private Date date;


    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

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
}
