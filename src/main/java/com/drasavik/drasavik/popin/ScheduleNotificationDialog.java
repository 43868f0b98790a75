/*
 * Lets the user pick a notification offset as days, hours and minutes, each of which may be
 * negative, and reports it in milliseconds. newInstance stores the starting offset in the
 * arguments. onCreateDialog splits it across three pickers, and the OK button recombines the
 * picker values and passes the sum to scheduleNotificationResponder.
 */
package com.drasavik.drasavik.popin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.views.NegativeNumberPicker;

public class ScheduleNotificationDialog extends DialogFragment {

    @BindView(R.id.dayPicker)
    public NegativeNumberPicker dayPicker;

    @BindView(R.id.hourPicker)
    public NegativeNumberPicker hourPicker;

    @BindView(R.id.minutePicker)
    public NegativeNumberPicker minutePicker;

    /**
     * Argument key holding the initial offset in milliseconds.
     */
    private static final String NOTIFICATION_OFFSET = "DRASAVIK_NOTIFICATION_OFFSET";

    public static ScheduleNotificationDialog newInstance(Integer notificationOffset) {
        ScheduleNotificationDialog f = new ScheduleNotificationDialog();

        // Supply the notification offset as an argument.
        Bundle args = new Bundle();
        // The Integer is unboxed here, so a null offset throws.
        args.putInt(NOTIFICATION_OFFSET, notificationOffset);
        f.setArguments(args);

        return f;
    }

    /**
     * The host must assign this before the user presses OK, since the OK handler calls it
     * directly.
     */
    public ScheduleNotificationResponder scheduleNotificationResponder;

    public interface ScheduleNotificationResponder {
        void notificationScheduleChange(int notificationOffset);
    }

    /**
     * The system calls this only when creating the layout in a dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Splits milliseconds into whole days, hours and minutes by truncating division, dropping
        // seconds. For example, 90,000,000 ms is 90,000 s, giving day 1, rest 3,600, hour 1 and
        // min 0. Negative offsets give negative parts, since Java keeps the dividend's sign:
        // -5,400,000 ms gives day 0, hour -1 and min -30.
        int offsetSeconds = getArguments().getInt(NOTIFICATION_OFFSET) / 1000;
        int day = (int) Math.floor(offsetSeconds / (60 * 60 * 24));
        int rest = offsetSeconds % (60 * 60 * 24);
        int hour = (int) Math.floor(rest / (60 * 60));
        int min = (int) Math.floor((rest % (60 * 60)) / (60));
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_schedule_notif, null);
        ButterKnife.bind(this, view);
        // Each picker spans both signs: up to a week before or after, with hours and minutes
        // bounded by one less than a full unit.
        dayPicker.setMinValue(-7);
        dayPicker.setMaxValue(7);
        dayPicker.setValue(day);
        // Blocks focus on the picker's inner text field, so values change by scrolling rather than
        // typing.
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        hourPicker.setMinValue(-23);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(hour);
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        minutePicker.setMinValue(-59);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(min);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(getString(R.string.notif_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Recombines the picker values, read through getNegValue, into
                        // milliseconds. The largest total, 7 days 23 h 59 min, is 691,140,000 and
                        // fits in an int. For example, day 1 and hour -2 give 86,400,000 -
                        // 7,200,000 = 79,200,000.
                        int dayMs = dayPicker.getNegValue()*24*60*60*1000;
                        int hourMs = hourPicker.getNegValue()*60*60*1000;
                        int minuteMs = minutePicker.getNegValue()*60*1000;
                        int offsetMs = dayMs+hourMs+minuteMs;
                        scheduleNotificationResponder.notificationScheduleChange(offsetMs);
                    }
                })
                .setNegativeButton(getString(R.string.notif_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling closes the dialog without calling the responder, so the
                        // offset is left unchanged.
                        ScheduleNotificationDialog.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }
}
