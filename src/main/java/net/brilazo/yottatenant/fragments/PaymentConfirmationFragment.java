/*
 * Drives the confirmation step before a payment. setConfirmationEssentials stores the listener,
 * the payment type and the two amounts, and computes their total. onCreateView then titles the
 * dialog by type and fills in the three amounts. Proceed calls the listener's startPayment and
 * then closes the dialog; cancel only closes it.
 */
package net.brilazo.yottatenant.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.utils.Utils;

/**
 * Confirms the payment, processing fee and total before payment starts. setConfirmationEssentials
 * must be called before the view is created; its values are held only in fields, so a dialog the
 * system recreates closes.
 */
public class PaymentConfirmationFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Implemented by the caller that runs the payment; startPayment is invoked on proceed, before
     * dismiss.
     */
    public interface ProceedPaymentListener{
        void startPayment();
    }
    private ProceedPaymentListener paymentListener;
    /**
     * Type codes passed to setConfirmationEssentials; each deposit variant uses the same title as
     * its plain form.
     */
    public static final int CREDIT_CARD=120;
    public static final int ECHECK=121;
    public static final int CREDIT_CARD_DEPOSIT=122;
    public static final int ECHECK_DEPOSIT=123;

    public static PaymentConfirmationFragment newInstance(){
        return new PaymentConfirmationFragment();
    }
    private static final String TRANSCATION_TYPE="type";
    /**
     * Stays 0 unless it is set; an unknown type matches no case and leaves the layout's own title.
     */
    private int type=0;
    private double payment;
    private double processing;
    private double total;
    public PaymentConfirmationFragment(){}

    public void setConfirmationEssentials(ProceedPaymentListener paymentListener, int type,double payment,double processing){
        this.paymentListener=paymentListener;
        this.type=type;
        this.payment=payment;
        this.processing=processing;
        // total is computed only here. For example, payment 250.00 with processing 7.50 shows
        // 257.50; changing an amount needs another call.
        this.total=payment+processing;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window changes run before inflation, because requestFeature has to be called before
        // the dialog's content is added.
        if(getDialog()!=null&&getDialog().getWindow()!=null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
        }
        View view=inflater.inflate(R.layout.payment_confirmation_layout,container,false);
        // paymentListener is null if setConfirmationEssentials was never called, or when the
        // system recreates the dialog.
        if(paymentListener==null){
            // dismiss drops the dialog, which onActivityCreated would otherwise still fill.
            setShowsDialog(false);
            dismiss();
            return view;
        }
        switch (type){
            case CREDIT_CARD:
                ((TextView) view.findViewById(R.id.payment_title)).setText(R.string.creditcard_payment);
                break;
            case CREDIT_CARD_DEPOSIT:
                ((TextView) view.findViewById(R.id.payment_title)).setText(R.string.creditcard_payment);
                break;
            case ECHECK:
                ((TextView) view.findViewById(R.id.payment_title)).setText(R.string.echeck_payment);
                break;
            case ECHECK_DEPOSIT:
                ((TextView) view.findViewById(R.id.payment_title)).setText(R.string.echeck_payment);
                break;
        }

        ((TextView) view.findViewById(R.id.payment_selected)).setText(Utils.getSpannableText(payment));
        ((TextView) view.findViewById(R.id.processing_fees)).setText(Utils.getSpannableText(processing));
        ((TextView) view.findViewById(R.id.total_amount)).setText(Utils.getSpannableText(total));
        view.findViewById(R.id.proceed_payment).setOnClickListener(this);
        view.findViewById(R.id.cancel_payment).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // startPayment runs before dismiss, so the listener acts while the dialog is still
        // attached.
        if(v.getId()==R.id.proceed_payment){
            if(paymentListener!=null){
                paymentListener.startPayment();
            }
            dismiss();
        }else if(v.getId()==R.id.cancel_payment){
            dismiss();
        }
    }
}
