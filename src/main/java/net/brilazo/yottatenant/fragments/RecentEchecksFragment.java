package net.brilazo.yottatenant.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.api.result.RecentEcheckTransactionsResult;

/**
 * Dialog that shows the message from a recent e-check lookup and asks whether to go ahead with the
 * payment. The result and the listener are kept only in fields, so both must be set before the
 * dialog is shown; a dialog the system recreates has neither and closes.
 */
public class RecentEchecksFragment extends DialogFragment implements View.OnClickListener {

    public interface EcheckPaymentListener {
        void proceedPayment();
    }
    private RecentEcheckTransactionsResult recentEcheckTransactionsResult;
    private EcheckPaymentListener echeckPaymentListener;

    public void setEcheckPaymentListener(EcheckPaymentListener echeckPaymentListener) {
        this.echeckPaymentListener = echeckPaymentListener;
    }

    public RecentEchecksFragment() {
    }

    public static RecentEchecksFragment newInstance() {
        return new RecentEchecksFragment();
    }

    public void setRecentTrasactions(RecentEcheckTransactionsResult recentEcheckTransactionsResult) {
        this.recentEcheckTransactionsResult = recentEcheckTransactionsResult;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.recent_echeck_layout, container, false);

        // A window feature has to be requested before the dialog's content is set, which happens
        // after this method returns. There is no dialog when the fragment is embedded.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        if (recentEcheckTransactionsResult == null) {
            // dismiss drops the dialog, which onActivityCreated would otherwise still fill.
            setShowsDialog(false);
            dismiss();
            return view;
        }
        ((TextView)view.findViewById(R.id.echeck_message)).setText(recentEcheckTransactionsResult.message);
        view.findViewById(R.id.proceed_payment).setOnClickListener(this);
        view.findViewById(R.id.cancel_payment).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.proceed_payment) {
            // The listener is called before the dialog closes.
            echeckPaymentListener.proceedPayment();
            dismiss();
        } else if (v.getId() == R.id.cancel_payment) {
            dismiss();
        }
    }
}
