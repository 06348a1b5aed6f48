// Stand-in for com.rackspira.kristiawan.rackmonthpicker (month/year picker, not served).
package com.rackspira.kristiawan.rackmonthpicker.listener;

import androidx.appcompat.app.AlertDialog;

public interface OnCancelMonthDialogListener {
    void onCancel(AlertDialog dialog);
}
