/*
 * Listener for taps and long presses on a list item, given its view and position.
 */
package com.ralvatec.newmemo.adapter;

import android.view.View;

public interface OnMemoItemClick {
    void onItemClicked(View v, int position);

    void onItemLongClicked(View v, int position);
}
