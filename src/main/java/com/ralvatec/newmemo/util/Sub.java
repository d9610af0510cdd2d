/*
 * Plain mutable holder for one plan's id, price and display text. It does no checks, so until a
 * setter runs the strings read null and the amount reads 0.
 */
package com.ralvatec.newmemo.util;

/**
 * One subscription plan offered on the AI subscription screen.
 */
public class Sub {

    private String subId;
    /**
     * Price held in micros as a whole number, so fractional prices need no floating point; an
     * unset plan and a free plan both read 0 here.
     */
    private long subAmountInMicros;
    private String subText;

    public String getSubId() {
        return subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public long getSubAmountInMicros() {
        return subAmountInMicros;
    }

    public void setSubAmountInMicros(long subAmountInMicros) {
        this.subAmountInMicros = subAmountInMicros;
    }

    public String getSubText() {
        return subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }
}
