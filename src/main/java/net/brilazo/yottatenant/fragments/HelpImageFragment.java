/*
 * Shows a title-less dialog holding one help image, chosen by the transaction type passed to
 * newInstance. The type is stored in the argument bundle under the "type" key, so it survives the
 * fragment being recreated, and onCreateView reads it back to pick the image.
 */
package net.brilazo.yottatenant.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import net.brilazo.yottatenant.R;

public class HelpImageFragment extends DialogFragment {

    private static final String TRANSCATION_TYPE = "type";
    private ImageView transactionImage;
    private int type = 0;

    public static HelpImageFragment newInstance(int transactionType) {
        HelpImageFragment fragment = new HelpImageFragment();
        Bundle args = new Bundle();
        args.putInt(TRANSCATION_TYPE, transactionType);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        // When shown as a dialog, the window loses its title, closes on an outside tap and uses
        // the custom animation.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
        }
        View rootView = inflater.inflate(R.layout.fragment_transaction_help, container, false);

        type = getArguments().getInt(TRANSCATION_TYPE);

        transactionImage = (ImageView) rootView.findViewById(R.id.transaction_help);
        // Type 2 shows the check image and type 1 the credit card image; any other value leaves
        // the image view as inflated.
        if (type == 2) {
            transactionImage.setImageResource(R.drawable.check);
        } else if (type == 1) {
            transactionImage.setImageResource(R.drawable.creditcards);
        }
        return rootView;
    }
}
