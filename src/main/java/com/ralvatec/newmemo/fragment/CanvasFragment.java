/*
 * Hosts the drawing canvas for the note being edited. It takes the shared memo object from the
 * editing activity when created, restores any saved canvas image once the view exists, and writes
 * the canvas back to the memo as bytes each time the fragment pauses. A toolbar routes taps to
 * undo, redo, clear, a color picker and a line-size dialog, and a toggle switches the canvas
 * between pen drawing and erasing. Stroke and fill always share one color, taken from the
 * preferences at view creation and replaced when a color is picked.
 */
package com.ralvatec.newmemo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.activity.MemoImpl;
import com.ralvatec.newmemo.adapter.CanvasView;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.SeekBarDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import yuku.ambilwarna.AmbilWarnaDialog;

public class CanvasFragment extends Fragment implements View.OnClickListener {
    private MemoImpl memoImpl;
    private CanvasView canvas;
    /**
     * Current tool: DRAW (1) for the pen, 0 for the eraser; flipped in onClick and passed to
     * changeEraseDrawButton.
     */
    private int state;
    private final int DRAW = 1;
    private ImageView modeImage;
    private TextView mode;
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from a static field of the activity, so the activity must set it before this
        // fragment is created; onViewCreated still checks it for null before restoring the
        // drawing.
        memoImpl = CreateUpdateNoteActivity.memoImpl;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_canvas, container, false);

        // Each new view starts in draw mode, matching the canvas mode set in onViewCreated, so the
        // toggle and the canvas agree.
        state = DRAW;
        LinearLayout eraserOrDraw = view.findViewById(R.id.eraserOrDraw);
        eraserOrDraw.setOnClickListener(this);

        modeImage = view.findViewById(R.id.modeImage);
        mode = view.findViewById(R.id.mode);

        view.findViewById(R.id.redo).setOnClickListener(this);
        view.findViewById(R.id.undo).setOnClickListener(this);
        view.findViewById(R.id.clearall).setOnClickListener(this);
        view.findViewById(R.id.drawColor).setOnClickListener(this);
        view.findViewById(R.id.size).setOnClickListener(this);
        view.findViewById(R.id.drawColorHolder).setBackgroundColor(AppPreferenceManager.getDrawColor());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        canvas = view.findViewById(R.id.canvasView);
        canvas.setMode(CanvasView.Mode.DRAW);
        canvas.setDrawer(CanvasView.Drawer.PEN);
        // The saved drawing is replayed only when the memo exists and already holds a bitmap.
        if (memoImpl != null && memoImpl.getCanvasBitmap() != null) {
            canvas.drawBitmap(memoImpl.getCanvasBitmap());
        }
        canvas.paintStrokeColor = AppPreferenceManager.getDrawColor();
        canvas.paintFillColor = AppPreferenceManager.getDrawColor();
    }

    /**
     * The button always shows the mode a tap will switch to: in draw mode it shows the eraser icon
     * and label, in eraser mode the pen. A STATE other than 0 or 1 changes nothing but still shows
     * the snackbar with an empty mode name.
     */
    public void changeEraseDrawButton(int STATE) {
        String modeName = "";
        switch (STATE) {
            case DRAW:
                modeName = getString(R.string.note_canvas_draw);
                modeImage.setImageResource(R.drawable.ic_eraser);
                mode.setText(getString(R.string.canvas_eraser));
                canvas.setMode(CanvasView.Mode.DRAW);
                break;
            case 0:
                modeName = getString(R.string.note_canvas_eraser);
                modeImage.setImageResource(R.drawable.ic_mode_edit_white_24dp);
                mode.setText(getString(R.string.canvas_draw));
                canvas.setMode(CanvasView.Mode.ERASER);
                break;
        }

        // The snackbar needs the activity's content view, so it is skipped once the fragment is
        // detached.
        if (getActivity() != null)
            Snackbar.make(
                    getActivity().findViewById(android.R.id.content),
                    getString(R.string.note_canvas_mode) + modeName,
                    Snackbar.LENGTH_LONG
            ).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any exception here, such as a null memo, is caught so pausing never fails; the memo then
        // keeps whatever bitmap it held before.
        try {
            //save this canvas as byte array
            CreateUpdateNoteActivity.memoImpl.setCanvasBitmap(canvas.getBitmapAsByteArray());
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.eraserOrDraw:
                // Toggle: 0 becomes DRAW and any other value becomes 0, so repeated taps alternate
                // pen, eraser, pen.
                if (state == 0) {
                    state = DRAW;
                } else
                    state = 0;
                changeEraseDrawButton(state);
                break;
            case R.id.redo:
                canvas.redo();
                break;
            case R.id.undo:
                canvas.undo();
                break;
            case R.id.clearall:
                canvas.clear();
                break;
            case R.id.drawColor:
                showDrawColor();
                break;
            case R.id.size:
                showLineSizeDialog();
                break;
        }
    }

    private void showDrawColor() {
        // The picker opens at the color saved under LAST_DRAW_COLOR; OK saves the new color there,
        // applies it to stroke and fill and repaints the swatch, while cancel leaves everything as
        // it was.
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(
                getActivity(),
                AppPreferenceManager.getInteger("LAST_DRAW_COLOR"),
                new AmbilWarnaDialog.OnAmbilWarnaListener() {

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        AppPreferenceManager.setInteger("LAST_DRAW_COLOR", color);
                        canvas.paintStrokeColor = color;
                        canvas.paintFillColor = color;
                        view.findViewById(R.id.drawColorHolder).setBackgroundColor(color);
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {

                    }
                });
        dialog.show();
    }

    private void showLineSizeDialog() {
        // Shown only while attached, through the activity's fragment manager; the dialog is
        // created without any reference to this canvas.
        if (getActivity() != null) {
            SeekBarDialogFragment fragment = new SeekBarDialogFragment();
            fragment.show(getActivity().getSupportFragmentManager(), "123");
        }
    }

}
