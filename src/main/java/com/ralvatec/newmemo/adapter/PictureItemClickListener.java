package com.ralvatec.newmemo.adapter;

import android.view.View;

/**
 * Connects PictureViewHolder clicks back to PictureAdapter with the clicked view and its adapter
 * position.
 */
interface PictureItemClickListener {
    void onItemClicked(View v, int adapterPosition);
}
