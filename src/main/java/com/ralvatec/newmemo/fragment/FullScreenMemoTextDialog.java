/*
 * Shows a memo's text in a full-screen editor: the text and background come from the fragment
 * arguments, and the current text goes back through MemoDialogListener when the back arrow is
 * pressed and whenever the fragment pauses. Undo and redo buttons drive a TextUndoRedo history
 * bound to the field, stepping once on touch and repeating while held. A banner ad loads in a
 * container unless a stored purchase or subscription record reads state 1, and a global layout
 * listener tracks whether the soft keyboard is open. setDialogListener must be called before the
 * dialog closes or pauses, and setActivity before the view is created whenever a banner will load.
 */
package com.ralvatec.newmemo.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.ralvatec.newmemo.AppClass;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.TextUndoRedo;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Utils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.gson.Gson;

public class FullScreenMemoTextDialog extends DialogFragment implements TextUndoRedo.TextChangeInfo {

    static final String TAG = FullScreenMemoTextDialog.class.getName();
    private EditText memoEditText;
    private MemoDialogListener dialogListener;
    private TextUndoRedo TUR;
    private Activity baseActivity;
    /**
     * Last keyboard state reported by the layout listener, so onKeyboardVisibilityChanged runs
     * only on a change, not on every layout pass.
     */
    private boolean isKeyboardShowing = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    public void setDialogListener(MemoDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The window exists only from onStart, so its size, animation and input mode are set
            // here: full width and height, and adjust-resize so the content shrinks above the soft
            // keyboard instead of being covered.
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Slide);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.full_screen_memo_edit_dialog, container, false);

        RelativeLayout parentLayout = view.findViewById(R.id.parentLayout);
        memoEditText = view.findViewById(R.id.memoDialogText);
        Bundle bundle = getArguments();
        // getArguments() must be non-null here; the caller supplies the text under memoText and
        // the background under color.
        String memoText = bundle.getString("memoText");
        memoEditText.setText(memoText);

        if (Utils.isDarkMode(getActivity())) {
            parentLayout.setBackgroundColor(getResources().getColor(R.color.default_note_bk));
            memoEditText.setHintTextColor(getResources().getColor(android.R.color.darker_gray));
            memoEditText.setTextColor(getResources().getColor(R.color.white));
        } else {
            // Codes 1 to 5 pick a palette resource; any other value is used as an ARGB color
            // itself. Example: 3 gives color_3, 0xFFFFF59D paints that color directly, and a
            // missing key reads 0, which is fully transparent.
            switch (bundle.getInt("color")) {
                case 1:
                    parentLayout.setBackgroundColor(getResources().getColor(R.color.color_1));
                    break;
                case 2:
                    parentLayout.setBackgroundColor(getResources().getColor(R.color.color_2));
                    break;
                case 3:
                    parentLayout.setBackgroundColor(getResources().getColor(R.color.color_3));
                    break;
                case 4:
                    parentLayout.setBackgroundColor(getResources().getColor(R.color.color_4));
                    break;
                case 5:
                    parentLayout.setBackgroundColor(getResources().getColor(R.color.color_5));
                    break;
                default:
                    parentLayout.setBackgroundColor(bundle.getInt("color"));
                    break;
            }
        }

        // Back hands the text to the listener before closing.
        view.findViewById(R.id.backArrow).setOnClickListener(v -> dismissDialog());
        view.findViewById(R.id.clear).setOnClickListener(v -> {
            if (getActivity() != null) {
                new MaterialDialog.Builder(getActivity())
                        .limitIconToDefaultSize()
                        .titleColor(ContextCompat.getColor(getActivity(), Utils.colorMode(getActivity())))
                        .contentColor(ContextCompat.getColor(getActivity(), Utils.colorMode(getActivity())))
                        .content(getString(R.string.dialog_clear))
                        .positiveText(getString(R.string.dialog_yes_clear))
                        .neutralText(getString(R.string.cancel_button))
                        .onNeutral((dialog, which) -> dialog.dismiss())
                        .onPositive((dialog, which) -> {
                            // After the field is emptied, the old history is cleared and a new
                            // TextUndoRedo bound to the same field replaces it.
                            memoEditText.setText("");
                            TUR.cleanRecord();
                            TUR = new TextUndoRedo(memoEditText, this);
                        })
                        .show();
            }
        });

        FrameLayout adContainerView = view.findViewById(R.id.adView);
        adManagement(adContainerView);

        // Called on every layout pass; the keyboard is taken as open when the root view extends
        // more than 15% of its height below the visible frame. Example: root height 2000 px with
        // r.bottom 1200 gives 800 > 300, open; r.bottom 1900 gives 100, which a navigation bar can
        // account for, closed.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            view.getWindowVisibleDisplayFrame(r);
            int screenHeight = view.getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - r.bottom;

            boolean isKeyboardShown = keypadHeight > screenHeight * 0.15;

            // Only transitions are reported: repeated layouts with the same state do nothing.
            if (isKeyboardShown) {
                if (!isKeyboardShowing) {
                    isKeyboardShowing = true;
                    onKeyboardVisibilityChanged(adContainerView, true);
                }
            } else {
                if (isKeyboardShowing) {
                    isKeyboardShowing = false;
                    onKeyboardVisibilityChanged(adContainerView, false);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created after onCreateView has put the argument text in the field; the clear handler set
        // up there uses this field, which is assigned before any tap can reach it.
        TUR = new TextUndoRedo(memoEditText, this);
        // Press-and-hold repeat. One step runs on touch down, then one every 200 ms until
        // ACTION_UP or ACTION_CANCEL (also sent when the dialog closes mid-press) removes the
        // callback.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // With no step left the runnable still reschedules itself, idling every 200 ms
                // until the button is released.
                if (TUR.canUndo()) {
                    TUR.exeUndo();
                }
                handler.postDelayed(this, 200);
            }
        };

        // Redo has its own handler and runnable so releasing one button removes only its own
        // repeat.
        Handler handlerRedo = new Handler();
        Runnable runnableRedo = new Runnable() {
            @Override
            public void run() {
                if (TUR.canRedo()) {
                    TUR.exeRedo();
                }
                handlerRedo.postDelayed(this, 200);
            }
        };

        view.findViewById(R.id.undo).setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (TUR.canUndo()) {
                        TUR.exeUndo();
                    }
                    // The first repeat comes 200 ms after the immediate step, so a short tap
                    // performs exactly one undo.
                    handler.postDelayed(runnable, 200);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(runnable);
                    break;
            }
            // Consuming the event keeps later events of the same touch, including ACTION_UP and
            // ACTION_CANCEL, coming to this listener.
            return true;
        });
        view.findViewById(R.id.redo).setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (TUR.canRedo()) {
                        TUR.exeRedo();
                    }
                    handlerRedo.postDelayed(runnableRedo, 200);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handlerRedo.removeCallbacks(runnableRedo);
                    break;
            }
            return true;
        });

    }

    /**
     * The listener gets the text before dismiss() tears the dialog down; because dismissing also
     * pauses the fragment, onPause reports the same text a second time, so receivers must accept
     * repeated calls.
     */
    private void dismissDialog() {
        dialogListener.onDialogDismiss(memoEditText.getEditableText().toString());
        dismiss();
    }

    @Override
    public void onPause() {
        // Reporting on pause delivers the text on every exit path, including the back key and the
        // app going to the background, not just the back arrow; dialogListener must be set by
        // then.
        dialogListener.onDialogDismiss(memoEditText.getEditableText().toString());
        super.onPause();
    }

    @Override
    public void textAction() {
    }

    /**
     * Hides the banner when a stored purchase record reads state 1. The one-time purchase is
     * checked first, and the subscription flag is consulted only when memo_purchased is false.
     * Example: memo_purchased true with a record in any other state loads the banner straight
     * away; with no billing client the banner always loads.
     */
    private void adManagement(FrameLayout adContainerView) {
        if (AppClass.getBillingClient() != null && AppPreferenceManager.getBoolean("memo_purchased")) {
            Gson gson = new Gson();
            // Gson returns null for a missing stored string, which falls through to loading the
            // banner.
            Purchase purchase = gson.fromJson(AppPreferenceManager.getString("memo_purchase_details"), Purchase.class);
            if (purchase != null && purchase.getPurchaseState() == 1) {
                adContainerView.setVisibility(View.GONE);
            } else {
                loadBanner(adContainerView);
            }
        } else if (AppClass.getBillingClient() != null && AppPreferenceManager.getBoolean("ai_memo_subscribed")) {
            Gson gson = new Gson();
            Purchase purchase = gson.fromJson(AppPreferenceManager.getString("ai_memo_subscribed_data"), Purchase.class);
            if (purchase != null && purchase.getPurchaseState() == 1) {
                adContainerView.setVisibility(View.GONE);
            } else {
                loadBanner(adContainerView);
            }
        } else {
            loadBanner(adContainerView);
        }
    }

    public void setActivity(Activity activity) {
        this.baseActivity = activity;
    }

    private void loadBanner(FrameLayout adContainerView) {
        // The banner uses baseActivity as its context, so setActivity must have been called;
        // blocking descendant focus keeps the ad from taking focus from the text field.
        AdView adView = new AdView(baseActivity);
        adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        adView.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
        // Clearing the container first leaves exactly one banner in it if this runs again.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        // Size is worked out after the ad is added but before loading; a failed load hides the
        // whole container.
        AdSize adSize = getAdSize(adContainerView);
        adView.setAdSize(adSize);
        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                adContainerView.setVisibility(View.GONE);
            }
        };
        adView.setAdListener(adListener);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Converts the container width to dp for an adaptive anchored banner. Reached from
     * onCreateView before layout, the container width is still 0, so the screen width is used:
     * 1080 px at density 2.75 gives 392 dp after the int cast drops the fraction.
     */
    private AdSize getAdSize(FrameLayout adContainerView) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = baseActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = adContainerView.getWidth();
        if (adWidthPixels == 0) {
            // If the ad hasn't been laid out, default to the full screen width
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(baseActivity, adWidth);
    }

    /**
     * Uses the same purchase checks as adManagement but only toggles visibility: hidden when a
     * record reads state 1, otherwise hidden while the keyboard is open and shown when it closes.
     * It never loads a banner.
     */
    private void adManagementKeyboard(FrameLayout adContainerView, Boolean isKeyboardShowing) {
        if (AppClass.getBillingClient() != null && AppPreferenceManager.getBoolean("memo_purchased")) {
            Gson gson = new Gson();
            Purchase purchase = gson.fromJson(AppPreferenceManager.getString("memo_purchase_details"), Purchase.class);
            if (purchase != null && purchase.getPurchaseState() == 1) {
                adContainerView.setVisibility(View.GONE);
            } else {
                if (isKeyboardShowing) {
                    adContainerView.setVisibility(View.GONE);
                } else {
                    adContainerView.setVisibility(View.VISIBLE);
                }
            }
        } else if (AppClass.getBillingClient() != null && AppPreferenceManager.getBoolean("ai_memo_subscribed")) {
            Gson gson = new Gson();
            Purchase purchase = gson.fromJson(AppPreferenceManager.getString("ai_memo_subscribed_data"), Purchase.class);
            if (purchase != null && purchase.getPurchaseState() == 1) {
                adContainerView.setVisibility(View.GONE);
            } else {
                if (isKeyboardShowing) {
                    adContainerView.setVisibility(View.GONE);
                } else {
                    adContainerView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (isKeyboardShowing) {
                adContainerView.setVisibility(View.GONE);
            } else {
                adContainerView.setVisibility(View.VISIBLE);
            }
        }

    }

    private void onKeyboardVisibilityChanged(FrameLayout layout, boolean keyboardVisible) {
    }

}
