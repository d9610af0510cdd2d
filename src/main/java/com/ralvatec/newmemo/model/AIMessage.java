/*
 * A SugarRecord row holding one assistant message, with its date and time as separate strings.
 * This class neither formats nor parses them, so their form is whatever callers store.
 */
package com.ralvatec.newmemo.model;

import com.orm.SugarRecord;

/**
 * One answer of the AI assistant, kept in the history with the date and time it came.
 */
public class AIMessage extends SugarRecord {
    private String message, date, time;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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
}
