/*
 * Lets the user pick a new expiry month and year for one card and reports the outcome to its
 * listener. onCreateView parses the card's stored month and year into selectedMonth and
 * selectedYear, shows them, and opens a month picker when the label is tapped. Confirming in the
 * picker overwrites both fields and the label. The update button runs checkUpdates, which compares
 * the picked values with the card's stored ones. It then either reports no change or writes the
 * new values into the card and hands it to updateModifiedCard.
 */
package net.brilazo.yottatenant.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rackspira.kristiawan.rackmonthpicker.RackMonthPicker;
import com.rackspira.kristiawan.rackmonthpicker.listener.DateMonthDialogListener;
import com.rackspira.kristiawan.rackmonthpicker.listener.OnCancelMonthDialogListener;

import java.util.Calendar;
import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.CreditCard;
import net.brilazo.yottatenant.utils.Utils;

/**
 * Dialog for editing a saved card's expiry month and year. setUpdateEssentials must be called
 * before it is shown, because onCreateView reads the card straight away. A dialog the system
 * recreates has neither, so it closes.
 */
public class UpdateCardFragment extends DialogFragment implements View.OnClickListener {
    private CreditCard selectedCard;
    private TextView cardMonth;
    /**
     * Working copy of the expiry, parsed from the card on creation and replaced on each picker
     * confirm; the card itself keeps its old values until checkUpdates.
     */
    private int selectedMonth, selectedYear;
    private UpdateCardDetailsListener detailsListener;

    public UpdateCardFragment() {}

    public static UpdateCardFragment newInstance() {
        return new UpdateCardFragment();
    }

    public void setUpdateEssentials(UpdateCardDetailsListener detailsListener, CreditCard selectedCard) {
        this.detailsListener = detailsListener;
        this.selectedCard = selectedCard;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The title is removed before the view is returned and attached to the dialog window, and
        // a touch outside the dialog closes it.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
        }

        View view = inflater.inflate(R.layout.fragment_update_card, container, false);
        if (selectedCard == null) {
            // dismiss drops the dialog, which onActivityCreated would otherwise still fill.
            setShowsDialog(false);
            dismiss();
            return view;
        }
        ((TextView) view.findViewById(R.id.card_number)).setText(selectedCard.maskedNumber);
        cardMonth = view.findViewById(R.id.card_expiry_month);
        // Integer.parseInt throws NumberFormatException, so expirationMonth and expirationYear
        // must be plain digit strings; for example, "03" and "2025" give 3 and 2025.
        selectedMonth = Integer.parseInt(selectedCard.expirationMonth);
        selectedYear = Integer.parseInt(selectedCard.expirationYear);

        // The label is the month passed through Utils.twoDigitString, a slash, then the full year.
        cardMonth.setText(String.format(Locale.ENGLISH,"%s/%d", Utils.twoDigitString(selectedMonth), selectedYear));
        cardMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();

                RackMonthPicker rackMonthPicker = new RackMonthPicker(getActivity());
                rackMonthPicker.setLocale(Locale.ENGLISH)
                        .setSelectedYear(selectedYear)
                        .setPositiveButton(new DateMonthDialogListener() {
                            @Override
                            public void onDateMonth(int month, int startDate, int endDate, int year, String monthLabel) {
                                // Only the confirm button changes the working fields; cancelling
                                // keeps the earlier pick.
                                selectedMonth = month;
                                selectedYear = year;
                                cardMonth.setText(String.format(Locale.ENGLISH,"%s/%d", Utils.twoDigitString(selectedMonth), selectedYear));
                            }
                        })
                        .setNegativeButton(new OnCancelMonthDialogListener() {
                            @Override
                            public void onCancel(AlertDialog alertDialog) {
                                alertDialog.dismiss();
                            }
                        })
                        .setSelectedMonth(calendar.get(Calendar.MONTH))
                        .setSelectedYear(calendar.get(Calendar.YEAR))
                        .show();
            }
        });

        view.findViewById(R.id.cancel_update).setOnClickListener(this);
        view.findViewById(R.id.update_card).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.update_card) {
            checkUpdates();
        } else if (v.getId() == R.id.cancel_update) {
            dismiss();
        }
    }
    
    private void checkUpdates() {
        // The stored values are parsed again instead of cached, so the comparison is against the
        // card's values, which change only in the else branch.
        int expectedMonth = Integer.parseInt(selectedCard.expirationMonth);
        int expectedYear = Integer.parseInt(selectedCard.expirationYear);

        // Example: stored 03/2025 against a picked 3/2026 differs in the year, so the card is
        // rewritten and sent; picking 3/2025 again reports "No update found." and closes without
        // sending.
        if (expectedMonth == selectedMonth && expectedYear == selectedYear) {
            detailsListener.failedCardUpdate("No update found.");
            dismiss();
        } else {
            // The month is written back in the same twoDigitString form used for display, and the
            // year as its plain decimal string.
            selectedCard.expirationMonth = Utils.twoDigitString(selectedMonth);
            selectedCard.expirationYear = String.valueOf(selectedYear);
            detailsListener.updateModifiedCard(selectedCard);
            dismiss();
        }
    }

    /**
     * Implemented by whoever calls setUpdateEssentials; each press of the update button calls
     * exactly one of these two methods.
     */
    public interface UpdateCardDetailsListener {
        void updateModifiedCard(CreditCard selectedCard);
        void failedCardUpdate(String message);
    }
}
