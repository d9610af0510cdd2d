package com.ralvatec.newmemo.activity;

import android.widget.FrameLayout;

/**
 * Forwards to the parent's Companion so Java code can call the ad helpers statically.
 */
public class BaseActivity extends com.ralvatec.newmemo.BaseActivity {

    public static void adManagementKeyboard(final FrameLayout frameLayout, Boolean isKeyboardVisible) {
        Companion.adManagementKeyboard(frameLayout, isKeyboardVisible);
    }

    public static void adManagement(final FrameLayout frameLayout) {
        Companion.adManagementNew(frameLayout);
    }
}
