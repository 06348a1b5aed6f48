// Stand-in for com.rackspira.kristiawan.rackmonthpicker (month/year picker, not served).
package com.rackspira.kristiawan.rackmonthpicker.listener;

public interface DateMonthDialogListener {
    void onDateMonth(int month, int startDate, int endDate, int year, String monthLabel);
}
