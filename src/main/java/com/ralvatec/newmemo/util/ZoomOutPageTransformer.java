package com.ralvatec.newmemo.util;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Custom ViewPager transformation that zooms out and fades pages while scrolling.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position >= -1 && position <= 1) {
            // Scaling, moving and fading effects.

            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // Example: at position 0.1, scaleFactor is 0.9 and alpha is 0.5 + (0.05 / 0.15) * 0.5
            // ≈ 0.67. From |position| 0.15 outward, scale stays 0.85 and alpha stays 0.5.
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            // Pivoting at the vertical centre shrinks the page equally at top and bottom.
            view.setPivotY(0.5f * pageHeight);
            // Shifts the shrunken page back toward the centre so the gap between pages narrows.
            view.setTranslationX(position < 0 ? horzMargin - vertMargin / 2 : -horzMargin + vertMargin / 2);

            // Scale the page down (between MIN_SCALE and 1).
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Fade the page relative to its size.
            view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        } else {
            // Pages fully off screen are faded out.
            view.setAlpha(0f);
        }
    }
}
