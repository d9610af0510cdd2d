/*
 * Holds one text string for a widget entry, set at construction.
 */
package com.ralvatec.newmemo.widget;

public class WidgetItem {

    public String text;

    public WidgetItem(String s) {
        this.text = s;

    }
}
