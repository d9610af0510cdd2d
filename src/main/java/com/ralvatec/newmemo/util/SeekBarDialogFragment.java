/*
 * Shows a dialog with two seek bars for the drawing line size and the eraser size. Each bar starts
 * from its stored preference, which defaults to 10. Every move writes the new value to LINE_SIZE
 * or ERASER_SIZE at once and updates its label. There is no OK or Cancel button, so values are
 * kept as soon as the bar moves.
 */
package com.ralvatec.newmemo.util;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ralvatec.newmemo.R;

public class SeekBarDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.custom_dialog);
        final TextView eraserSizeText = dialog.findViewById(R.id.eraserSize);
        final TextView lineSizeText = dialog.findViewById(R.id.lineSize);
        SeekBar seekBar = dialog.findViewById(R.id.drawSeekBar);
        SeekBar eraserSeekBar = dialog.findViewById(R.id.eraserSeekBar);
        // Progress is set before the listeners are attached, so loading the stored values does not
        // trigger a write back.
        seekBar.setProgress(AppPreferenceManager.getCanvasLineSize(Constant.LINE_SIZE));
        eraserSeekBar.setProgress(AppPreferenceManager.getCanvasLineSize(Constant.ERASER_SIZE));
        eraserSizeText.setText(String.valueOf(AppPreferenceManager.getCanvasLineSize(Constant.ERASER_SIZE)));
        lineSizeText.setText(String.valueOf(AppPreferenceManager.getCanvasLineSize(Constant.LINE_SIZE)));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each progress step calls apply(), so dragging from 10 to 20 writes ten times,
                // and the last value is what stays.
                AppPreferenceManager.setInteger(Constant.LINE_SIZE, progress);
                lineSizeText.setText(String.valueOf(progress));
            }

            // Only progress changes matter, so the touch start and stop callbacks are left empty.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        eraserSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Like the line bar, the eraser bar persists every step immediately.
                AppPreferenceManager.setInteger(Constant.ERASER_SIZE, progress);
                eraserSizeText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return dialog;
    }
}
