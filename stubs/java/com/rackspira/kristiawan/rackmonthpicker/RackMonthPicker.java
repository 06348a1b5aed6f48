// Stand-in for com.rackspira.kristiawan.rackmonthpicker (month/year picker dialog, not served):
// only the members the app calls. Month and year are chosen with two NumberPickers.
package com.rackspira.kristiawan.rackmonthpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.rackspira.kristiawan.rackmonthpicker.listener.DateMonthDialogListener;
import com.rackspira.kristiawan.rackmonthpicker.listener.OnCancelMonthDialogListener;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class RackMonthPicker {
    private final Context context;
    private Locale locale = Locale.getDefault();
    private DateMonthDialogListener positiveListener;
    private OnCancelMonthDialogListener cancelListener;
    private int month = Calendar.getInstance().get(Calendar.MONTH);
    private int year = Calendar.getInstance().get(Calendar.YEAR);

    public RackMonthPicker(Context context) {
        this.context = context;
    }

    public RackMonthPicker setLocale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public RackMonthPicker setPositiveButton(DateMonthDialogListener listener) {
        positiveListener = listener;
        return this;
    }

    public RackMonthPicker setNegativeButton(OnCancelMonthDialogListener listener) {
        cancelListener = listener;
        return this;
    }

    /** month is 0-based, as Calendar.MONTH. */
    public RackMonthPicker setSelectedMonth(int month) {
        this.month = month;
        return this;
    }

    public RackMonthPicker setSelectedYear(int year) {
        this.year = year;
        return this;
    }

    public void show() {
        final NumberPicker monthPicker = new NumberPicker(context);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols(locale).getShortMonths(), 12));
        monthPicker.setValue(month);
        final NumberPicker yearPicker = new NumberPicker(context);
        yearPicker.setMinValue(1900);
        yearPicker.setMaxValue(2100);
        yearPicker.setValue(year);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.addView(monthPicker);
        layout.addView(yearPicker);

        final AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set(yearPicker.getValue(), monthPicker.getValue(), 1);
                positiveListener.onDateMonth(monthPicker.getValue() + 1, 1,
                        calendar.getActualMaximum(Calendar.DAY_OF_MONTH), yearPicker.getValue(),
                        new SimpleDateFormat("MMMM yyyy", locale).format(calendar.getTime()));
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                cancelListener.onCancel(dialog);
            }
        });
        dialog.show();
    }
}
