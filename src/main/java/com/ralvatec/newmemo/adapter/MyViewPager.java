/*
 * Both touch hooks return false, so the pager never intercepts touches meant for its pages and
 * never handles drags itself. Pages therefore change only through setCurrentItem. Both
 * constructors install a ZoomOutPageTransformer with reverse drawing order.
 */
package com.ralvatec.newmemo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.ralvatec.newmemo.util.ZoomOutPageTransformer;

/**
 * ViewPager that ignores swipes, so drawing on the canvas page never flips pages. Tabs still
 * switch pages.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
        setPageTransformer(true, new ZoomOutPageTransformer());
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new ZoomOutPageTransformer());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
