/*
 * Shows a title-less dialog offering up to two signing choices, digital signing and signing at the
 * leasing office, and reports the tapped choice to an EsignSelectionListener before closing
 * itself. The caller creates it with newInstance, then passes the listener and the two enable
 * flags through setEsignSelectionEssentials. onCreateView reads those flags to hide each disabled
 * option or to route its clicks to onClick.
 */
package net.brilazo.yottatenant.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;

import net.brilazo.yottatenant.R;

public class EsignOptionsFragment extends DialogFragment implements View.OnClickListener {

    private EsignSelectionListener selectionListener;

    private int type = 0;
    private boolean enableEsign, enableEsignOffice;

    public static EsignOptionsFragment newInstance() {
        return new EsignOptionsFragment();
    }

    /**
     * Must run before the view is created, since onCreateView reads both flags there; if it never
     * runs, both flags stay false and both options are hidden.
     */
    public void setEsignSelectionEssentials(
            EsignSelectionListener selectionListener, boolean enableEsign,
            boolean enableEsignOffice) {
        this.selectionListener = selectionListener;
        this.enableEsign = enableEsign;
        this.enableEsignOffice = enableEsignOffice;
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_esign, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        if (enableEsign) {
            rootView.findViewById(R.id.esign_digtal).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.esign_digtal).setVisibility(View.GONE);
        }

        if (enableEsignOffice) {
            rootView.findViewById(R.id.esign_leasing).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.esign_leasing).setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.esign_digtal) {
            selectionListener.esignDigitally();
            // The dialog closes only after the listener has been told, and taps on any other view
            // are ignored.
            dismiss();
        } else if (view.getId() == R.id.esign_leasing) {
            selectionListener.esignAtLeasing();
            dismiss();
        }
    }

    public interface EsignSelectionListener {

        void esignDigitally();

        void esignAtLeasing();
    }
}
