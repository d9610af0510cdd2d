/*
 * Builds a horizontal row of TextView toggles from a list of Sub entries. Tapping a toggle colours
 * it as checked, greys the rest and reports its index to the listener. After setTitles no toggle
 * is checked until a tap or a call to setCheckedTogglePosition.
 */
package com.ralvatec.newmemo.activity;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvatec.newmemo.util.Sub;

import java.util.List;

/**
 * A row of toggles, one per subscription plan; exactly one is checked at a time.
 */
public class ToggleSwitch extends LinearLayout {

    private static final int CHECKED_COLOR = Color.parseColor("#3F51B5");
    private static final int UNCHECKED_COLOR = Color.LTGRAY;
    private OnToggleSwitchChangeListener listener;

    public interface OnToggleSwitchChangeListener {
        void onToggleSwitchChanged(int position);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnToggleSwitchChangeListener(OnToggleSwitchChangeListener listener) {
        this.listener = listener;
    }

    public void setTitles(List<Sub> subs) {
        removeAllViews();
        // Converts 12 dp to pixels; at density 2.0 that is 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < subs.size(); i++) {
            final int position = i;
            TextView toggle = new TextView(getContext());
            toggle.setText(subs.get(i).getSubText());
            toggle.setGravity(Gravity.CENTER);
            toggle.setPadding(padding, padding, padding, padding);
            toggle.setOnClickListener(v -> setCheckedTogglePosition(position));
            // A width of 0 with weight 1 gives every toggle an equal share of the row.
            addView(toggle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        showChecked(-1);
    }

    public void setCheckedTogglePosition(int position) {
        // Out-of-range positions are ignored and fire no callback; re-selecting the already
        // checked toggle still notifies the listener.
        if (position < 0 || position >= getChildCount()) return;
        showChecked(position);
        if (listener != null) listener.onToggleSwitchChanged(position);
    }

    private void showChecked(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Assumes every child is a TextView, which holds while children come only from
            // setTitles.
            TextView toggle = (TextView) getChildAt(i);
            toggle.setBackgroundColor(i == position ? CHECKED_COLOR : UNCHECKED_COLOR);
            toggle.setTextColor(i == position ? Color.WHITE : Color.BLACK);
        }
    }
}
