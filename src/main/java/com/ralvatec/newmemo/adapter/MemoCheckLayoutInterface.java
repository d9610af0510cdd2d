/*
 * Callback that receives a content length so a layout can be adjusted to it.
 */
package com.ralvatec.newmemo.adapter;

public interface MemoCheckLayoutInterface {
    void checkLayout(int contentLength);
}
