/*
 * Allows vertical drags and horizontal swipes on every row and hands each one to the
 * ItemTouchHelperAdapter. A drag step becomes onItemMove(from, to), and a finished swipe becomes
 * onItemDismiss with the parent layout and the row's position.
 */
package com.ralvatec.newmemo.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards row swipes (left or right) and drags to an ItemTouchHelperAdapter. Long press is left
 * to multi-select, so drag never starts from it.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final View parentLayout;
    private final ItemTouchHelperAdapter adapter;

    public SimpleItemTouchHelperCallback(View parentLayout, ItemTouchHelperAdapter adapter) {
        this.parentLayout = parentLayout;
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long-press drag turned off, a drag starts only when code calls
        // ItemTouchHelper.startDrag.
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // START and END follow the layout direction, so swipes behave the same in right-to-left
        // layouts.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper that the row has moved to target's position.
        return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(parentLayout, viewHolder.getAdapterPosition());
    }
}
