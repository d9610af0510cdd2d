/*
 * Callback that reports whether a purchase has been made, as a Boolean.
 */
package com.ralvatec.newmemo;

public interface MemoPurchaseImpl {

    public void isMomoPurchased(Boolean isPurchased);
}
