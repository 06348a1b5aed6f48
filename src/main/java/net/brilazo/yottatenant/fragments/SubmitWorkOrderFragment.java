/*
 * Shows a yes/no COVID-19 question before a work order is submitted. Yes and No both go to one
 * shared click handler, which reports the answer to the listener. The neutral Cancel button only
 * closes the dialog.
 */
package net.brilazo.yottatenant.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.brilazo.yottatenant.R;

/**
 * Asks the COVID-19 question before a work order is submitted; the answer goes to the listener,
 * which submits. Cancelling does not submit.
 */
public class SubmitWorkOrderFragment extends DialogFragment {

    private SubmitWorkOrderListener listener;

    /**
     * The listener must be set before the dialog is answered, because the handler calls it without
     * a null check.
     */
    public void setSubmitEssentials(SubmitWorkOrderListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes arrives as BUTTON_POSITIVE and gives true. No arrives as BUTTON_NEGATIVE and
                // gives false.
                listener.proceedSubmission(which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        return new AlertDialog.Builder(requireActivity())
                .setTitle("COVID-19")
                .setMessage("Has anyone in your household tested positive for COVID-19, or do they have symptoms?")
                .setPositiveButton(R.string.yes, answer)
                .setNegativeButton(R.string.no, answer)
                .setNeutralButton(R.string.cancel, null)
                .create();
    }

    public interface SubmitWorkOrderListener {
        void proceedSubmission(boolean isCOVID);
    }
}
