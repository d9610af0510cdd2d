// Stand-in for Kunzisoft SwitchDateTimeDialogFragment (Android-SwitchDateTimePicker): a dialog with a DatePicker and a TimePicker.
package com.kunzisoft.switchdatetime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class SwitchDateTimeDialogFragment extends DialogFragment {
    private static final String TAG_LABEL = "LABEL";
    private static final String TAG_POSITIVE_BUTTON = "POSITIVE_BUTTON";
    private static final String TAG_NEGATIVE_BUTTON = "NEGATIVE_BUTTON";

    private OnButtonClickListener mListener;
    private boolean is24HoursMode;
    private Date minimumDateTime;
    private Date defaultDateTime;

    public static SwitchDateTimeDialogFragment newInstance(String label, String positiveButton, String negativeButton) {
        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        Bundle args = new Bundle();
        args.putString(TAG_LABEL, label);
        args.putString(TAG_POSITIVE_BUTTON, positiveButton);
        args.putString(TAG_NEGATIVE_BUTTON, negativeButton);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.mListener = onButtonClickListener;
    }

    /**
     * Does nothing: both pickers always show together, whereas the library opens on its calendar
     * page.
     */
    public void startAtCalendarView() {
    }

    public void set24HoursMode(boolean is24HoursMode) {
        this.is24HoursMode = is24HoursMode;
    }

    public void setMinimumDateTime(Date date) {
        this.minimumDateTime = date;
    }

    public void setDefaultDateTime(Date date) {
        this.defaultDateTime = date;
    }

    /**
     * Only validates the pattern, throwing on other letters; the format is never shown, while the
     * library uses it for its month-and-day label.
     */
    public void setSimpleDateMonthAndDayFormat(SimpleDateFormat simpleDateFormat) throws SimpleDateMonthAndDayFormatException {
        if (!Pattern.matches("(M|w|W|D|d|F|E|u|\\s)*", simpleDateFormat.toPattern())) {
            throw new SimpleDateMonthAndDayFormatException(simpleDateFormat.toPattern() + " isn't allowed");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        if (defaultDateTime != null) {
            calendar.setTime(defaultDateTime);
        }
        DatePicker datePicker = new DatePicker(getActivity());
        if (minimumDateTime != null) {
            datePicker.setMinDate(minimumDateTime.getTime());
        }
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        TimePicker timePicker = new TimePicker(getActivity());
        timePicker.setIs24HourView(is24HoursMode);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        layout.addView(timePicker);
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(layout);
        Bundle args = requireArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(TAG_LABEL))
                .setView(scrollView)
                .setPositiveButton(args.getString(TAG_POSITIVE_BUTTON), (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onPositiveButtonClick(chosenDate(datePicker, timePicker));
                    }
                })
                .setNegativeButton(args.getString(TAG_NEGATIVE_BUTTON), (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onNegativeButtonClick(chosenDate(datePicker, timePicker));
                    }
                })
                .create();
    }

    private static Date chosenDate(DatePicker datePicker, TimePicker timePicker) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getHour(), timePicker.getMinute(), 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);
    }

    public static class SimpleDateMonthAndDayFormatException extends Exception {
        SimpleDateMonthAndDayFormatException(String message) {
            super(message);
        }
    }
}
