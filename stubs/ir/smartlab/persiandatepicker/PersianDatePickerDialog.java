/*
 * Stand-in for the smartlab Persian date picker dialog (not served): a support DialogFragment with
 * year, month and day pickers between a minimum and a maximum Persian year. Its confirm button
 * hands the listener the "yyyy/MM/dd" text and the calendar.
 */
package ir.smartlab.persiandatepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import ir.smartlab.persiandatepicker.util.PersianCalendar;

public class PersianDatePickerDialog extends DialogFragment {

    public interface OnDateSelectedListener {
        void onDateSelected(String date, PersianCalendar calendar);
    }

    private OnDateSelectedListener listener;
    private PersianCalendar calendar;
    private int minYear, maxYear;
    NumberPicker yearPicker, monthPicker, dayPicker;

    public static PersianDatePickerDialog newInstance(OnDateSelectedListener listener, PersianCalendar initial, int minYear, int maxYear) {
        PersianDatePickerDialog dialog = new PersianDatePickerDialog();
        dialog.listener = listener;
        dialog.calendar = initial;
        dialog.minYear = minYear;
        dialog.maxYear = maxYear;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout pickers = new LinearLayout(getActivity());
        yearPicker = picker(minYear, maxYear, Math.max(minYear, Math.min(maxYear, calendar.getPersianYear())));
        monthPicker = picker(1, 12, calendar.getPersianMonth() + 1);
        dayPicker = picker(1, 31, calendar.getPersianDay());
        pickers.addView(yearPicker);
        pickers.addView(monthPicker);
        pickers.addView(dayPicker);
        return new AlertDialog.Builder(getActivity())
                .setView(pickers)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int month = monthPicker.getValue();
                        // the first six months have 31 days, the next five 30 and the last 29 or 30
                        int day = Math.min(dayPicker.getValue(), month <= 6 ? 31 : month <= 11 ? 30 : 29);
                        calendar.setPersianDate(yearPicker.getValue(), month - 1, day);
                        listener.onDateSelected(calendar.getPersianShortDate(), calendar);
                    }
                })
                .create();
    }

    private NumberPicker picker(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }
}
