/*
 * Runs a dialog that collects the resident's signature and an agreement checkbox, then submits the
 * current move-in for sending. Tapping the signature image opens SignatureActivity, whose returned
 * path is stored on the move-in, shown in the image and saved. The positive button runs
 * submitInspection, which, when a network is available, marks the move-in ready, saves it, starts
 * MoveInTransmitService and tells the listener. The listener must be set through
 * setSubmitEssentials before a successful submit, since submitInspection calls it.
 */
package net.brilazo.yottatenant.fragments.movein;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.SignatureActivity;
import net.brilazo.yottatenant.controller.MoveInController;
import net.brilazo.yottatenant.model.movein.MoveIn;
import net.brilazo.yottatenant.service.MoveInTransmitService;
import net.brilazo.yottatenant.utils.Utils;

public class SubmitMoveInFragment extends DialogFragment {

    public static final int SIGNATURE_REQUEST_CODE = 12001;
    /**
     * SignatureActivity has to finish with this result code, not RESULT_OK, for its signature path
     * to be accepted.
     */
    public static final int SIGNATURE_RESULT_CODE = 12002;
    MoveInController controller;
    YottaApplication app;
    MoveIn moveIn;
    private SubmitMoveInListener listener;
    private ImageView signature;
    private CheckBox agree;

    public void setSubmitEssentials(SubmitMoveInListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_signature, null);

        builder.setView(view).setPositiveButton(R.string.save_submit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                submitInspection();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SubmitMoveInFragment.this.getDialog().cancel();
            }
        });

        app = (YottaApplication) getActivity().getApplication();
        builder.setMessage("Submit MoveIn");
        controller = new MoveInController(getActivity());

        this.moveIn = app.getCurrentMoveIn();

        signature = view.findViewById(R.id.inspection_signature);
        agree = view.findViewById(R.id.agree_submit);

        // An existing signature is loaded from its file; otherwise a placeholder drawable prompts
        // the resident to sign.
        if (moveIn.residentSignature != null) {
            setImageViewFromPath(signature, moveIn.residentSignature);
        } else {
            signature.setImageResource(R.drawable.sign);
        }

        signature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signature can be taken only once; once one is stored, tapping shows a message
                // instead.
                if (TextUtils.isEmpty(moveIn.residentSignature)) {
                    Intent intent = new Intent(getActivity(), SignatureActivity.class);
                    startActivityForResult(intent, SIGNATURE_REQUEST_CODE);
                } else {
                    Toast.makeText(getActivity(), "Move In is already signed", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Dialog dialog = builder.create();
        // Taps outside the dialog do not dismiss it, so a stray touch cannot discard the signing
        // step.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void submitInspection() {

        // Offline, nothing is validated or flagged: the move-in, with any signature already taken,
        // is only saved, and the user is told there is no connection.
        if (Utils.isConnectedToNetwork(getActivity())) {

            // Both a signature and the ticked checkbox are needed; the flags are set before saving
            // so the stored copy is the one marked ready.
            if (!TextUtils.isEmpty(moveIn.residentSignature) && agree.isChecked()) {
                moveIn.isReadyToTransmit = true;
                moveIn.isAgreed = true;
                saveInspection(moveIn);

                Intent sendInspectionIntent = new Intent(getActivity(), MoveInTransmitService.class);
                // From Android O on, the service is started as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getActivity().startForegroundService(sendInspectionIntent);
                } else {
                    getActivity().startService(sendInspectionIntent);
                }

                getDialog().cancel();
                listener.proceedSubmission();
            } else {
                // Only one problem is reported at a time, the missing signature first.
                if (TextUtils.isEmpty(moveIn.residentSignature)) {
                    Toast.makeText(getActivity(), R.string.incharge_signature_missing, Toast.LENGTH_SHORT).show();
                } else if (!agree.isChecked()) {
                    Toast.makeText(getActivity(), R.string.agree_not_selected, Toast.LENGTH_SHORT).show();
                }
            }

        } else {
            Toast.makeText(getActivity(), R.string.no_internet_connection_error, Toast.LENGTH_SHORT).show();
            saveInspection(moveIn);
        }
    }

    /**
     * Persists through the controller and also makes this object the application's current
     * move-in.
     */
    private void saveInspection(MoveIn moveIn) {
        controller.saveMoveIn(moveIn);
        app.setCurrentMoveIn(moveIn);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        if (requestCode == SIGNATURE_REQUEST_CODE) {

            // The path is read from the SIGNATURE_PATH extra; without that extra the move-in is
            // left unchanged.
            if (resultCode == SIGNATURE_RESULT_CODE && data != null) {
                String path =
                        data.getStringExtra("SIGNATURE_PATH");
                if (path != null) {
                    moveIn.residentSignature = path;
                    // Load the signature image in the ImageView
                    setImageViewFromPath(signature, moveIn.residentSignature);
                    saveInspection(moveIn);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setImageViewFromPath(ImageView imageView, String path) {
        File file = new File(path);
        // A missing file leaves the view as it is. NO_CACHE makes Picasso neither read nor store
        // this image in its memory cache, so a new signature file is always decoded afresh.
        if (file.exists()) {
            Picasso.get().load(file).fit().centerInside().memoryPolicy(MemoryPolicy.NO_CACHE).into(imageView);
        }
    }

    /**
     * callback listener when user clicks submit
     */
    public interface SubmitMoveInListener {
        /**
         * Called after the submit has been saved and the transmit service started.
         */
        void proceedSubmission();
    }
}
