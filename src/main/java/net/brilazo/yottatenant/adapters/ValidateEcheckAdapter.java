/*
 * Lists bank accounts for e-check verification, each row showing labelled account number, bank
 * name and ABA routing number. Each row also has a proceed button whose look and text depend on
 * whether the account is the current one. A tap on that button hands the row's
 * VerifiedTransactions record to the selection listener, if one is set.
 */
package net.brilazo.yottatenant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.VerifiedTransactions;

public class ValidateEcheckAdapter extends BaseAdapter {
    private List<VerifiedTransactions> list;
    private Context mContext;

    /**
     * Optional; proceed taps are ignored while it is null.
     */
    private UserAccountSelectionListerner selectAccountListener;

    public ValidateEcheckAdapter(Context context, List<VerifiedTransactions> list) {
        mContext = context;
        this.list = list;
    }

    public void setAccountSelectionListener(UserAccountSelectionListerner selectAccountListener) {
        this.selectAccountListener = selectAccountListener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public VerifiedTransactions getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.validate_account_item, parent, false);
        }

        final VerifiedTransactions account = getItem(position);
        TextView accountNumber = view.findViewById(R.id.bank_account_number);
        // Each field is printed as "label: value", with the label taken from string resources.
        accountNumber.setText(String.format("%s: %s",mContext.getString(R.string.verify_bank_account_number), account.accountNumber));

        TextView bankName = view.findViewById(R.id.bank_name);
        bankName.setText(String.format("%s: %s",mContext.getString(R.string.verify_bank_name), account.bankName));

        TextView abaRouting = view.findViewById(R.id.aba_routing_number);
        abaRouting.setText(String.format("%s: %s",mContext.getString(R.string.verify_bank_aba_routing), account.routingNumber));

        TextView proceedText = view.findViewById(R.id.proceed);
        // The current account gets its own drawable and the continue text; other accounts get the
        // payment drawable and the select text.
        if ( account.isCurrent) {
            proceedText.setBackground(ContextCompat.getDrawable(mContext, R.drawable.current_account_drawable));
            proceedText.setText(mContext.getString(R.string.continue_to_proceed));
        } else {
            proceedText.setBackground(ContextCompat.getDrawable(mContext, R.drawable.payment_drawable));
            proceedText.setText(mContext.getString(R.string.select_to_proceed));
            // Only non-current rows hide the present-transaction view; INVISIBLE keeps its space
            // in the row.
            view.findViewById(R.id.present_transaction).setVisibility(View.INVISIBLE);
        }

        // Replaced on every bind, so a recycled row reports the account it now shows.
        proceedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( selectAccountListener != null) {
                    selectAccountListener.userAccount(account);
                }
            }
        });

        return view;
    }

    public interface UserAccountSelectionListerner {
        void userAccount(VerifiedTransactions account);
    }
}
