/*
 * Shows a two-item dialog for choosing where a media item comes from. The tapped item is passed to
 * the listener as a source code, and the dialog then dismisses itself.
 */
package net.brilazo.yottatenant.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog asking where a media item comes from: the listener gets 1 for the camera, 2 for the
 * gallery, and the dialog closes.
 */
public class ChooseMediaFragment extends DialogFragment {

    private MediaListener mediaListener;

    public static ChooseMediaFragment newInstance() {
        return new ChooseMediaFragment();
    }

    /**
     * Must be called before the user picks an item, because the click calls the listener without a
     * check.
     */
    public void setChooseMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle("Choose Media")
                .setItems(new String[]{"Camera", "Gallery"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the 0-based item index, so Camera (0) becomes 1 and Gallery (1)
                        // becomes 2.
                        mediaListener.selectedMedia(which + 1);
                        dismiss();
                    }
                })
                .create();
    }

    public interface MediaListener {
        void selectedMedia(int source);
    }
}
