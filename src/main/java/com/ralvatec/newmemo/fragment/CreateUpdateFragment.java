/*
 * Runs the note editor screen. The text field is filled from shared text, from an existing memo or
 * from an AI_DATA intent extra, and the screen keeps a note colour and offers undo and redo,
 * clearing, speech input, text recognition from a picked image, a full-screen edit dialog and AI
 * requests. Editing state comes from the activity's static memoImpl. An AI request first obtains a
 * Firebase App Check token, then makes a Retrofit call whose reply is appended to the text and
 * stored as an AIMessage. Saving goes through save(title), which checks flags set by the speech
 * and image flows and by saveButton. doSaveMemo writes only when something changed, then copies
 * the title and text into the memo's alarms on a background thread.
 */
package com.ralvatec.newmemo.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.activity.MainActivity;
import com.ralvatec.newmemo.activity.MemoImpl;
import com.ralvatec.newmemo.activity.NewPurchaseActivity;
import com.ralvatec.newmemo.activity.TextUndoRedo;
import com.ralvatec.newmemo.ai.OpenAIAPIClient;
import com.ralvatec.newmemo.ai.model.RequestModel;
import com.ralvatec.newmemo.ai.model.ResponseModel;
import com.ralvatec.newmemo.model.AIMessage;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoAlarm;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Constant;
import com.ralvatec.newmemo.util.Utils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.orm.SugarRecord;
import com.thebluealliance.spectrum.SpectrumDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Button clicks go to onClick, and the full-screen dialog hands back its edited text through
 * onDialogDismiss. The TextUndoRedo change callback, textAction, is deliberately left empty.
 */
public class CreateUpdateFragment extends Fragment implements View.OnClickListener, MemoDialogListener, TextUndoRedo.TextChangeInfo {

    /**
     * Request code for the speech recognizer; onActivityResult uses it to tell speech results from
     * image-picker results.
     */
    private static final int REQ_CODE_SPEECH_INPUT = 100;
    private FrameLayout fillColorLayout;

    /**
     * Holds either a palette index (new and shared notes start at 1) or a raw colour int picked in
     * the SpectrumDialog; doSaveMemo stores whichever form it holds.
     */
    private int color;

    private EditText memotext;
    private RelativeLayout parentLayout;

    private String dateString;
    private String timeString;

    /**
     * Set while the speech recognizer is open, so that save() does nothing when the activity
     * pauses to show it.
     */
    private boolean fromSpeech;

    /**
     * Taken from CreateUpdateNoteActivity's static field in onCreateView, so the activity must set
     * it before this view is created.
     */
    private MemoImpl memoImpl;

    /**
     * Decides whether doSaveMemo finishes the activity; it is reset to false after every
     * doSaveMemo call.
     */
    private boolean fromReminder;

    /**
     * Root view kept for snackbars and for anchoring the AI popup menu to the ai button.
     */
    private View contentView;

    /**
     * Progress dialog shown during an AI request; onDestroy dismisses it if it is still showing.
     */
    private MaterialDialog progressGTP;

    /**
     * Undo/redo tracker bound to memotext; it is replaced after a clear and after the full-screen
     * dialog returns text.
     */
    private TextUndoRedo TUR;
    /**
     * Last keyboard state seen by the layout listener, so callbacks fire only on a change and not
     * on every layout pass.
     */
    private boolean isKeyboardShowing = false;

    /**
     * Set only by saveButton; it makes save() store the note even when the auto-save preference is
     * off.
     */
    private boolean isSaveClick = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and wires every control. Initial text and colour come from the share
        // intent, the existing memo, or defaults, in that order of checks.
        View view = inflater.inflate(R.layout.fragment_create_update_note, container, false);
        setHasOptionsMenu(true);

        memoImpl = CreateUpdateNoteActivity.memoImpl;
        parentLayout = view.findViewById(R.id.creatememolayout);
        fillColorLayout = view.findViewById(R.id.fillColor);
        memotext = view.findViewById(R.id.memotext);

        // Utils.setRTL is applied to the note text field, presumably for right-to-left text
        // layout.
        Utils.setRTL(memotext);

        TextView date = view.findViewById(R.id.date);
        TextView time = view.findViewById(R.id.time);

        // A shared note takes its text only when the MIME type is exactly text/plain; other share
        // types leave the field empty. In every case it gets palette index 1 and the default
        // background.
        if (memoImpl.isFromShare()) {
            String type = memoImpl.getType();
            if ("text/plain".equals(type)) {
                memotext.setText(memoImpl.getIntent().getStringExtra(Intent.EXTRA_TEXT));
                if (!TextUtils.isEmpty(memotext.getEditableText().toString())) {
                    // Puts the cursor at the end of the loaded text; the emptiness check skips the
                    // call when there is nothing to select past.
                    memotext.setSelection(memotext.getText().length());
                }
            }
            color = 1;
            parentLayout.setBackgroundColor(getResources().getColor(R.color.default_note_bk));
            fillColorLayout.setBackgroundColor(getResources().getColor(R.color.default_note_bk));
        } else {
            if (memoImpl.getMemo() != null) {
                date.setText(memoImpl.getMemo().getDate());
                time.setText(memoImpl.getMemo().getTime());

                memotext.setText(memoImpl.getMemo().getMemoText());
                if (!TextUtils.isEmpty(memotext.getEditableText().toString())) {
                    memotext.setSelection(memotext.getText().length());
                }

                color = memoImpl.getMemo().getColor();
                // In dark mode the memo's own colour is still read into color, so it is saved back
                // unchanged, but the default background is shown instead.
                if (Utils.isDarkMode(getActivity())) {
                    parentLayout.setBackgroundColor(getResources().getColor(R.color.default_note_bk));
                    fillColorLayout.setBackgroundColor(getResources().getColor(R.color.default_note_bk));
                } else {
                    parentLayout.setBackgroundColor(Utils.getColor(getActivity(), memoImpl.getMemo().getColor()));
                    fillColorLayout.setBackgroundColor(Utils.getColor(getActivity(), memoImpl.getMemo().getColor()));
                }

            } else {
                color = 1;
                parentLayout.setBackgroundColor(getResources().getColor(R.color.default_note_bk));
                fillColorLayout.setBackgroundColor(getResources().getColor(R.color.default_note_bk));
            }
        }

        // An AI_DATA extra on the activity intent replaces whatever text was loaded above,
        // including shared or stored text.
        if (getActivity() != null && getActivity().getIntent() != null
                && getActivity().getIntent().getStringExtra("AI_DATA") != null) {
            memotext.setText(getActivity().getIntent().getStringExtra("AI_DATA"));
        }

        // Date and time are captured once, when the view is created. doSaveMemo writes these
        // strings, so a saved note shows the moment the editor opened, while setUpdateTime records
        // the actual save moment.
        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm aaa", Locale.getDefault());
        timeString = sdfTime.format(new Date());
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        dateString = sdfDate.format(new Date());

        // Repeats undo every 200 ms while the button is held. The runnable reschedules itself
        // until ACTION_UP or ACTION_CANCEL removes it. It reads the TUR field on each run, so a
        // replaced TUR is picked up.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TUR.canUndo()) {
                    TUR.exeUndo();
                }
                handler.postDelayed(this, 200);
            }
        };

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

        time.setText(timeString);
        date.setText(dateString);

        // Clear and AI clicks go through onClick, while undo and redo use touch listeners so that
        // holding the button repeats the action.
        view.findViewById(R.id.clear).setOnClickListener(this);
        view.findViewById(R.id.ai).setOnClickListener(this);

        // A press undoes one step at once, and repeating starts 200 ms later. Returning true
        // consumes the gesture, so the matching ACTION_UP or ACTION_CANCEL reaches this listener
        // and stops the repeat.
        view.findViewById(R.id.undo).setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (TUR.canUndo()) {
                        TUR.exeUndo();
                    }
                    handler.postDelayed(runnable, 200);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(runnable);
                    break;
            }
            return true;
        });

        // Same press-and-hold scheme as undo, using its own handler and runnable so both repeats
        // can be cancelled independently.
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

        view.findViewById(R.id.colorLayout).setOnClickListener(this);
        view.findViewById(R.id.actionSpeak).setOnClickListener(this);
        view.findViewById(R.id.actionMLImage).setOnClickListener(this);
        // Opens the full-screen editor with the current text and colour. Its result comes back
        // through onDialogDismiss, because this fragment is registered as the dialog listener.
        view.findViewById(R.id.fullEdit).setOnClickListener(view1 -> {
            FullScreenMemoTextDialog fullScreenMemoTextDialog = new FullScreenMemoTextDialog();

            Bundle bundle = new Bundle();
            bundle.putString("memoText", memotext.getEditableText().toString());
            bundle.putInt("color", color);

            fullScreenMemoTextDialog.setActivity(getActivity());
            fullScreenMemoTextDialog.setArguments(bundle);
            fullScreenMemoTextDialog.setDialogListener(this);
            fullScreenMemoTextDialog.show(getParentFragmentManager(), FullScreenMemoTextDialog.TAG);
        });

        // Created after the text has been set above, so the initial load is not recorded as an
        // undoable edit.
        TUR = new TextUndoRedo(memotext, this);

        // Treats the keyboard as open when the hidden part below the visible frame exceeds 15% of
        // the root height. For example, with a 2000 px screen and rect.bottom at 1400,
        // keypadHeight is 600, above the 300 threshold, so the keyboard counts as showing.
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = () -> {
            final Rect rect = new Rect();
            view.getWindowVisibleDisplayFrame(rect);

            final int screenHeight = view.getRootView().getHeight();
            final int keypadHeight = screenHeight - rect.bottom;

            if (keypadHeight > screenHeight * 0.15) {
                if (!isKeyboardShowing) {
                    isKeyboardShowing = true;
                    onKeyboardVisibilityChanged(true);
                }
            } else {
                if (isKeyboardShowing) {
                    isKeyboardShowing = false;
                    onKeyboardVisibilityChanged(false);
                }
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        contentView = view;

        // The colour picker is hidden in dark mode because the chosen colour would not be shown
        // there anyway.
        if (Utils.isDarkMode(getActivity())) {
            view.findViewById(R.id.colorLayout).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Forwards the keyboard state to the host activity, which must be a CreateUpdateNoteActivity
     * for the cast to succeed.
     */
    void onKeyboardVisibilityChanged(boolean visible) {
        if (getActivity() != null) {
            ((CreateUpdateNoteActivity) getActivity()).adManagementForKeyboard(visible);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.clear) {
            if (getActivity() != null) {
                // Asks before clearing. If the dialog's prompt checkbox is ticked, CLEAR_DONT is
                // stored.
                new MaterialDialog.Builder(getActivity())
                        .limitIconToDefaultSize()
                        .titleColor(ContextCompat.getColor(requireActivity(), Utils.colorMode(getActivity())))
                        .contentColor(ContextCompat.getColor(requireActivity(), Utils.colorMode(getActivity())))
                        .content(getString(R.string.dialog_clear))
                        .positiveText(getString(R.string.dialog_yes_clear))
                        .neutralText(getString(R.string.cancel_button))
                        .onNeutral((dialog1, which1) -> dialog1.dismiss())
                        .onPositive((dialog1, which1) -> {
                            if (dialog1.isPromptCheckBoxChecked()) {
                                AppPreferenceManager.setBoolean("CLEAR_DONT", true);
                            }
                            memotext.setText("");
                            // The old history is cleaned and a new tracker is attached, so undo
                            // cannot bring back text from before the clear.
                            TUR.cleanRecord();
                            TUR = new TextUndoRedo(memotext, this);
                        }).show();
            }
        } else if (id == R.id.ai) {
            // Users without a subscription and with no free credits get the subscribe prompt. With
            // credits, or with a subscription, a note holding real text (not empty and not the
            // default placeholder that doSaveMemo stores for empty notes) gets the action menu;
            // otherwise the user gets the free-form prompt dialog.
            if (!AppPreferenceManager.getBoolean("ai_memo_subscribed")) {
                if (AppPreferenceManager.getAIInteger("AI_FREE_CREDIT") <= 0) {
                    dialogToCallGPT(false, false);
                } else {
                    if (!memotext.getEditableText().toString().isEmpty() && !memotext.getEditableText().toString().equalsIgnoreCase(getString(R.string.default_memo_text))) {
                        //call popup menu
                        showAIMenuPopup(false, true);
                    } else {
                        dialogToCallGPT(false, true);
                    }
                }
            } else {
                if (!memotext.getEditableText().toString().isEmpty() && !memotext.getEditableText().toString().equalsIgnoreCase(getString(R.string.default_memo_text))) {
                    //call popup menu
                    showAIMenuPopup(true, false);
                } else {
                    dialogToCallGPT(true, false);
                }
            }
        } else if (id == R.id.colorLayout) {
            // The stored color is either an index 1–5 or a color int chosen in the picker. Only
            // the index form is mapped to its resource colour; any other value is passed through
            // unchanged.
            int color;
            switch (this.color) {
                case 5:
                    color = R.color.color_5;
                    break;
                case 4:
                    color = R.color.color_4;
                    break;
                case 3:
                    color = R.color.color_3;
                    break;
                case 2:
                    color = R.color.color_2;
                    break;
                case 1:
                    color = R.color.color_1;
                    break;
                default:
                    color = this.color;
            }
            // setSelectedColor needs a colour int. When the switch mapped an index to a resource
            // id, color differs from this.color and is resolved through getResources; a raw colour
            // int passed through unchanged is used as is.
            new SpectrumDialog.Builder(getContext())
                    .setColors(R.array.note_background_color)
                    .setTitle(getString(R.string.dialog_select_color))
                    .setDismissOnColorSelected(true)
                    .setSelectedColor(color == this.color ? color : getResources().getColor(color))
                    .setOutlineWidth(2)
                    .setOnColorSelectedListener((positiveResult, color1) -> {
                        if (positiveResult) {
                            // From here on, color holds a raw colour int rather than an index, and
                            // that is what doSaveMemo will store.
                            this.color = color1;
                            parentLayout.setBackgroundColor(color1);
                            fillColorLayout.setBackgroundColor(this.color);
                        }
                    }).build().show(getParentFragmentManager(), "note_background dialog");
        } else if (id == R.id.actionSpeak) {
            // While set, save() skips saving, so leaving for the recognizer does not store the
            // note. It is cleared by any result of the recognizer, or when it cannot be started.
            fromSpeech = true;
            promptSpeechInput();
        } else if (id == R.id.actionMLImage) {
            // Marks that the app is leaving for the camera or gallery, so save() skips saving
            // until onActivityResult clears the flag.
            memoImpl.setCameraOrGallery(true);
            if (getActivity() != null) {
                Utils.hideKeyboard(requireActivity());
            }
            // The picked image is cropped, compressed with a 1024 size argument and limited to
            // 1080x1080 before it comes back to onActivityResult.
            ImagePicker.with(this).crop().compress(1024).maxResultSize(1080, 1080).start();
        }
    }

    /**
     * Shows the AI action menu. The text sent is the current selection when one exists, or else
     * the whole note.
     */
    private void showAIMenuPopup(boolean subscribed, boolean isFreeCredit) {
        if (getActivity() != null && !memotext.getEditableText().toString().isEmpty()) {
            String memoText = memotext.getEditableText().toString();
            // min and max put the bounds in order, because a selection made backwards has its
            // start after its end. With no selection both equal the cursor position, the substring
            // is empty, and the full text is used.
            int selectionStart = Math.min(memotext.getSelectionStart(), memotext.getSelectionEnd());
            int selectionEnd = Math.max(memotext.getSelectionStart(), memotext.getSelectionEnd());
            String partString = memotext.getEditableText().toString().substring(selectionStart, selectionEnd);
            if (!partString.isEmpty()) {
                memoText = partString;
            }
            PopupMenu pm = new PopupMenu(getActivity(), contentView.findViewById(R.id.ai));
            pm.inflate(R.menu.menu_ai_item);
            Menu menu = pm.getMenu();
            MenuItem item = menu.findItem(R.id.action_free_credits);
            MenuItem item1 = menu.findItem(R.id.action_ai_subscribe);
            // The credit counter and the subscribe entry are shown only in the free-credit case.
            // The counter is disabled so it acts as a label showing how many credits remain.
            item.setVisible(isFreeCredit);
            item1.setVisible(isFreeCredit);

            if (isFreeCredit) {
                item.setEnabled(false);
                item.setTitle(getString(R.string.dialog_free_credits_remaining, AppPreferenceManager.getAIInteger("AI_FREE_CREDIT")));
            }

            String finalMemoText = memoText;
            // Each action is sent to askChatGpt with a one-letter code that picks the instruction
            // prefix and, later, the heading of the appended reply; the note item opens the
            // free-form prompt instead.
            pm.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == R.id.action_ai_note) {
                    dialogToCallGPT(subscribed, isFreeCredit);
                } else if (menuItem.getItemId() == R.id.action_ai_summarize) {
                    askChatGpt(finalMemoText, "s", subscribed, isFreeCredit);
                } else if (menuItem.getItemId() == R.id.action_ai_action_items) {
                    askChatGpt(finalMemoText, "a", subscribed, isFreeCredit);
                } else if (menuItem.getItemId() == R.id.action_ai_spelling_grammar) {
                    askChatGpt(finalMemoText, "g", subscribed, isFreeCredit);
                } else if (menuItem.getItemId() == R.id.action_ai_subscribe) {
                    startActivity(new Intent(getActivity(), NewPurchaseActivity.class));
                }
                return false;
            });
            pm.show();
        }
    }

    /**
     * Picks one of three dialogs from the two flags: a subscribe prompt when there is neither a
     * subscription nor a credit, a prompt with a credit title and a subscribe button for
     * free-credit users, and a plain prompt for subscribers. When both flags are true, no dialog
     * is shown.
     */
    private void dialogToCallGPT(boolean subscribed, boolean freeCredit) {
        if (getActivity() != null) {
            if (!subscribed && !freeCredit) {
                new MaterialDialog.Builder(getActivity())
                        .cancelable(false)
                        .titleColor(ContextCompat.getColor(requireActivity(), Utils.colorMode(getActivity())))
                        .contentColor(ContextCompat.getColor(requireActivity(), Utils.colorMode(getActivity())))
                        .content(getString(R.string.ai_subscrption_popup))
                        .positiveText(getString(R.string.dialog_ai_prompt_subscribe))
                        .negativeText(getString(R.string.cancel_button))
                        .onPositive((dialog, which) -> {
                            dialog.dismiss();
                            startActivity(new Intent(getActivity(), NewPurchaseActivity.class));
                        })
                        .onNegative((dialog, which) -> dialog.dismiss()).show();
            } else if (!subscribed && freeCredit) {
                new MaterialDialog.Builder(getActivity())
                        .titleColor(ContextCompat.getColor(requireActivity(), Utils.colorMode(getActivity())))
                        .contentColor(ContextCompat.getColor(requireActivity(), Utils.colorMode(getActivity())))
                        .limitIconToDefaultSize()
                        .title(getString(R.string.dialog_free_credits_remaining, AppPreferenceManager.getAIInteger("AI_FREE_CREDIT")))
                        .positiveText(getString(R.string.dialog_ai_prompt_send))
                        .negativeText(getString(R.string.cancel_button))
                        .neutralText(getString(R.string.dialog_ai_prompt_subscribe))
                        .inputRange(0, 100)
                        .autoDismiss(false)
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .onNeutral((dialog, which) -> {
                            dialog.dismiss();
                            startActivity(new Intent(getActivity(), NewPurchaseActivity.class));
                        })
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .input(getString(R.string.dialog_ai_prompt), "", false, (dialog, input) -> {
                            dialog.dismiss();
                            askChatGpt(input.toString(), "default", subscribed, freeCredit);

                        }).show();
            } else if (subscribed && !freeCredit) {
                new MaterialDialog.Builder(getActivity())
                        .titleColor(ContextCompat.getColor(requireActivity(), Utils.colorMode(getActivity())))
                        .contentColor(ContextCompat.getColor(requireActivity(), Utils.colorMode(getActivity())))
                        .limitIconToDefaultSize()
                        .positiveText(getString(R.string.dialog_ai_prompt_send))
                        .negativeText(getString(R.string.cancel_button))
                        .inputRange(0, 100)
                        .autoDismiss(false)
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .input(getString(R.string.dialog_ai_prompt), "", false, (dialog, input) -> {
                            dialog.dismiss();
                            askChatGpt(input.toString(), "default", subscribed, freeCredit);
                        })
                        .show();
            }
        }
    }

    /**
     * Only runs with an attached activity and an available network; otherwise a no-internet toast
     * is shown. The progress dialog is shown first, and every path that ends the request dismisses
     * it.
     */
    private void askChatGpt(String text, String action, boolean subscribed, boolean freeCredit) {
        if (getActivity() != null) {
            if (Utils.isNetworkAvailable()) {
                progressGTP = new MaterialDialog.Builder(
                        getActivity()).title(getString(R.string.dialog_title_ai_generate))
                        .progress(true, 0)
                        .autoDismiss(false)
                        .progressIndeterminateStyle(true)
                        .canceledOnTouchOutside(false)
                        .show();
                OpenAIAPIClient.OpenAIAPIService service = OpenAIAPIClient.create();


                // "s", "a" and "g" put an English instruction line before the text. "default" and
                // any other code send the text unchanged.
                switch (action) {
                    case "s":
                        text = "Summarize below text\n" + text;
                        break;
                    case "a":
                        text = "Identify action items from below text\n" + text;
                        break;
                    case "g":
                        text = "Fix spelling and grammar of below text\n" + text;
                        break;
                    case "default":
                        break;
                    default:
                        break;
                }

                RequestModel requestModel = new RequestModel(text);


                // An App Check token is fetched first and passed to getCompletion. If fetching the
                // token fails, the error is logged, the request is never made and an FBT snackbar
                // is shown.
                FirebaseAppCheck.getInstance().getAppCheckToken(false)
                        .addOnFailureListener(e -> {
                            if (getActivity() != null) {
                                ((CreateUpdateNoteActivity) getActivity()).logError("FBT", e.getMessage());
                            }
                            Utils.showSnackBar(contentView, "Something went wrong [code: FBT]");
                            progressGTP.dismiss();
                        }).addOnSuccessListener(appCheckToken -> {
                            Call<ResponseModel> call = service.getCompletion(appCheckToken.getToken(), requestModel);
                            memotext.setSelection(0);
                            call.enqueue(new Callback<ResponseModel>() {
                                @Override
                                public void onResponse(@NonNull Call<ResponseModel> call, @NonNull Response<ResponseModel> response) {
                                    if (response.isSuccessful() && response.body() != null) {

                                        // A free credit is spent only after a successful reply
                                        // with a body, so failed calls cost nothing.
                                        if (freeCredit) {
                                            AppPreferenceManager.setInteger("AI_FREE_CREDIT", AppPreferenceManager.getAIInteger("AI_FREE_CREDIT") - 1);
                                        }

                                        String data = response.body().getContent();
                                        // Every successful reply is stored as an AIMessage before
                                        // it is added to the note, whatever the action was.
                                        saveAIResponse(data);
                                        // A note that already has text gets the reply after a
                                        // blank line, with a heading for the action; an empty note
                                        // receives the bare reply. For example, a summary request
                                        // on a note reading "Buy milk" appends two newlines,
                                        // "Summary:", a newline and the trimmed reply.
                                        if (!memotext.getEditableText().toString().isEmpty()) {
                                            switch (action) {
                                                case "s":
                                                    memotext.append("\n\n" + "Summary:" + "\n" + data.trim());
                                                    logEvent("Summary", response.body());
                                                    break;
                                                case "a":
                                                    memotext.append("\n\n" + "Action items:" + "\n" + data.trim());
                                                    logEvent("Action items", response.body());
                                                    break;
                                                case "g":
                                                    memotext.append("\n\n" + "Spelling/Grammar check:" + "\n" + data.trim());
                                                    logEvent("Spelling and Grammar", response.body());
                                                    break;
                                                case "default":
                                                    memotext.append("\n\n" + data.trim());
                                                    logEvent("Write note", response.body());
                                                    break;
                                            }
                                        } else {
                                            memotext.append(data.trim());
                                        }

                                        memotext.setSelection(memotext.getEditableText().length());

                                        progressGTP.dismiss();
                                    } else {
                                        if (getActivity() != null) {
                                            ((CreateUpdateNoteActivity) getActivity()).logError("" + response.code(), response.toString());
                                        }
                                        // For an unsuccessful response, the error text comes from
                                        // OpenAIAPIClient.getServerResponse and is shown in a
                                        // snackbar after the code is logged.
                                        Utils.showSnackBar(contentView, OpenAIAPIClient.getServerResponse(response).getError());
                                    }
                                    progressGTP.dismiss();
                                }

                                @Override
                                public void onFailure(@NonNull Call<ResponseModel> call, @NonNull Throwable e) {
                                    if (getActivity() != null) {
                                        // The failure handling runs through runOnUiThread and
                                        // checks getActivity again inside, because the fragment
                                        // may have been detached before the runnable executes.
                                        getActivity().runOnUiThread(() -> {
                                            if (getActivity() != null) {
                                                ((CreateUpdateNoteActivity) getActivity()).logError("Failure", e.getMessage());
                                            }
                                            String err = e.getMessage();
                                            // A throwable message containing "timeout" gets the
                                            // timeout toast; a null or any other message gets the
                                            // generic error toast.
                                            if (err != null && err.contains("timeout")) {
                                                Toast.makeText(getActivity(), getString(R.string.toast_api_timeout), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(getActivity(), getString(R.string.toast_something_wrong), Toast.LENGTH_SHORT).show();
                                            }
                                            progressGTP.dismiss();
                                        });
                                    }
                                }
                            });
                        });
            } else {
                Toast.makeText(getActivity(), getString(R.string.toast_no_internet), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (progressGTP != null) {
            if (progressGTP.isShowing()) {
                progressGTP.dismiss();
            }
        }
        super.onDestroy();
    }

    /**
     * Passes the response's prompt, completion and total token counts to the activity under a
     * label for the action.
     */
    private void logEvent(String action, ResponseModel usage) {
        if (getActivity() != null) {
            ((CreateUpdateNoteActivity) getActivity()).logEvent(action, usage.getPromptTokens(), usage.getCompletionTokens(), usage.getTotalTokens());
        }
    }

    /**
     * Uses the same date and time formats as the note itself, taken at the moment the reply
     * arrives.
     */
    private void saveAIResponse(String data) {
        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm aaa", Locale.getDefault());
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        AIMessage aiMessage = new AIMessage();
        aiMessage.setMessage(data);
        aiMessage.setDate(sdfDate.format(new Date()));
        aiMessage.setTime(sdfTime.format(new Date()));
        SugarRecord.save(aiMessage);
    }

    /**
     * Runs ML Kit Latin text recognition on the image at uri and appends the result to the note.
     */
    private void detectTxt(Uri uri) {
        if (getActivity() != null) {
            try {
                // InputImage.fromFilePath throws IOException when the uri cannot be read, which
                // leads to the no-image toast.
                InputImage image = InputImage.fromFilePath(getActivity(), uri);
                TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(image)
                        .addOnSuccessListener(text -> {
                            // Recognized text is set off by star lines when the note already has
                            // content, and added plainly into an empty note. An empty result and a
                            // recognition failure both show the no-text toast.
                            if (!(text.getText().isEmpty())) {
                                if (!memotext.getEditableText().toString().isEmpty()) {
                                    memotext.append("\n\n**********\n" + text.getText() + "\n**********");
                                } else {
                                    memotext.append(text.getText());
                                }
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.toast_no_text), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .addOnFailureListener(
                                e -> Toast.makeText(getActivity(), getString(R.string.toast_no_text), Toast.LENGTH_SHORT).show());
            } catch (IOException e) {
                Toast.makeText(getActivity(), getString(R.string.toast_no_image), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only sets the explicit-save flag and finishes the activity; the saving itself happens when
     * save() is later called with the title.
     */
    public void saveButton() {
        isSaveClick = true;
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void doSaveMemo(String title) {
        if (getActivity() != null) {
            // A new note gets a fresh Memo; an existing one is loaded again by id, so comparisons
            // are made against the stored record.
            Memo memo;
            if (memoImpl.isNewMemo()) {
                memo = new Memo();
            } else {
                memo = SugarRecord.findById(Memo.class, memoImpl.getMemo().getId());
            }

            // Writes only when something differs from the stored record: a new note, the colour,
            // pictures, tags, title, trimmed text, canvas bytes, or the starred state against the
            // value the activity recorded at start. For a new note the first test is true, and the
            // remaining tests are never evaluated.
            if (memoImpl.isNewMemo() || memo.getColor() != color || memoImpl.isPictureListChanged() || memoImpl.isTagListChanged() || !((CreateUpdateNoteActivity) getActivity()).getMemoTitle().equals(memo.getMemoTitle()) || !(memotext.getEditableText().toString().trim()).equals(memo.getMemoText()) ||
                    !Arrays.equals(memoImpl.getOldCanvasBitmap(), memoImpl.getCanvasBitmap()) || CreateUpdateNoteActivity.initialStarred != memoImpl.getMemo().isStarred()) {
                // Sets the global flag IS_REFRESH_REQUIRED, but only when a change is being saved.
                Constant.IS_REFRESH_REQUIRED = true;
                memo.setDate(dateString);
                memo.setTime(timeString);
                memo.setMemoTitle(title);
                // An empty or whitespace-only note is stored as the default placeholder text.
                // onClick checks for this same string to treat such a note as empty.
                memo.setMemoText(!TextUtils.isEmpty(memotext.getEditableText().toString().trim()) ?
                        memotext.getEditableText().toString().trim() : getString(R.string.default_memo_text));
                memo.setColor(color);
                memo.setUpdateTime(new Date().getTime());
                if (memoImpl.getMemo() == null) {
                    memo.setStarred(false);
                } else {
                    memo.setStarred(memoImpl.getMemo().isStarred());
                }

                // The alarm update below reads the memo id after this call, so a new note's id is
                // read only after saveAllData has run.
                memoImpl.saveAllData(memo);

                // Alarms keep their own copy of the memo title and text; they are updated on a
                // separate thread by matching MEMO_ID against the id just saved.
                new Thread(() -> {
                    String newMemoId = String.valueOf(memo.getId());
                    List<MemoAlarm> memoAlarmList = SugarRecord.find(MemoAlarm.class, "MEMO_ID = " + newMemoId);
                    for (MemoAlarm memoAlarm : memoAlarmList) {
                        memoAlarm.setMemoTitle(memo.getMemoTitle());
                        memoAlarm.setMemoText(memo.getMemoText());
                        SugarRecord.save(memoAlarm);
                    }
                }).start();
            }
        }

        // Unless fromReminder is set, the activity is finished here, so finishing still happens
        // when nothing changed. A note shared in from outside the home screen first starts
        // MainActivity.
        if (!fromReminder) {
            if (memoImpl.isFromShare()) {
                if (!memoImpl.isFromHome()) {
                    startActivity(new Intent(getActivity(), MainActivity.class));
                }
            }
            getActivity().finish();
        }
        fromReminder = false;
    }

    /**
     * Saving is skipped while the camera, gallery or speech recognizer is in use. Otherwise it
     * happens on an explicit save click, or automatically when the AUTO_SAVE_SWITCH preference is
     * on.
     */
    public void save(String title) {
        if (memoImpl != null) {
            if (!memoImpl.isCameraOrGallery()) {
                if (!fromSpeech) {
                    if (isSaveClick) {
                        doSaveMemo(title);
                    } else {
                        if (AppPreferenceManager.getAutoSaveSwitch("AUTO_SAVE_SWITCH")) {
                            doSaveMemo(title);
                        }
                    }
                }
            }
        } else {
            // When memoImpl is null, nothing is saved and only a toast is shown.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.toast_something_wrong_note), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks for free-form speech in the device's default locale, and the result returns to
     * onActivityResult under REQ_CODE_SPEECH_INPUT.
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));

        try {
            // When no app can handle speech recognition, the flag is cleared at once, because no
            // result will ever arrive to clear it.
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            fromSpeech = false;
            Toast.makeText(getActivity(), getString(R.string.toast_speak_no_support), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT:
                // The flag is cleared for any result, including a cancel, so later saves work
                // again. Only the first, top-ranked match is appended to the text.
                fromSpeech = false;
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    ArrayList<String> result = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    memotext.append(result.get(0));
                    if (!TextUtils.isEmpty(memotext.getEditableText().toString())) {
                        memotext.setSelection(memotext.getText().length());
                    }
                }
                break;
            case 2404:// Detect Text from an Image
                // The camera or gallery flag is cleared before the image is checked, so saving
                // works again even when no image came back.
                memoImpl.setCameraOrGallery(false);
                if ((intent != null) && (intent.getData() != null)) {
                    detectTxt(intent.getData());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.toast_no_image_select), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onDialogDismiss(String textString) {
        memotext.setText(textString);
        TUR = new TextUndoRedo(memotext, this);
        memotext.setSelection(memotext.getText().length());
    }

    @Override
    public void textAction() {
        //we do nothing here in this use case.
    }
}
