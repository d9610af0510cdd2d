/*
 * Declares a move callback and a dismiss callback, which both adapters here implement.
 */
package com.ralvatec.newmemo.adapter;

import android.view.View;

public interface ItemTouchHelperAdapter {

    public boolean onItemMove(int fromPosition, int toPosition);

    public void onItemDismiss(View parentLayout, int position);
}
