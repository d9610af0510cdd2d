/*
 * Callback through which the full-screen memo dialog returns its edited text.
 */
package com.ralvatec.newmemo.fragment;

interface MemoDialogListener {
    void onDialogDismiss(String text);
}
