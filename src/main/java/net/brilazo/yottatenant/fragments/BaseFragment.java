/*
 * Shared base for the app's fragments, with helpers that reach the host activity. They cover
 * action bar access, toasts, profile saving, a token check that forces re-login, fragment
 * replacement, copying a picked file and building a progress dialog. The toast, application,
 * profile and token helpers first check getActivity() and return null or do nothing when the
 * fragment is detached. The other helpers assume an attached host. The protected profileController
 * is created lazily by checkIfTokenExpired, and subclasses can read it afterwards.
 */
package net.brilazo.yottatenant.fragments;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.AppCompactBaseActivity;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.model.Login;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

public class BaseFragment extends Fragment {

    /**
     * Null until checkIfTokenExpired creates it on first use, with the host activity as context.
     */
    protected ProfileController profileController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected ActionBar getActionBar() {
        // Returns the framework ActionBar, not the AppCompat one; getSupportActionBar below
        // returns the AppCompat variant.
        return getActivity().getActionBar();
    }

    protected androidx.appcompat.app.ActionBar getSupportActionBar() {
        // The cast requires the host to be an AppCompactBaseActivity; any other host type throws
        // ClassCastException.
        return ((AppCompactBaseActivity) getActivity()).getSupportActionBar();
    }

    protected YottaApplication getApplication() {
        // Returns null when detached, so callers must handle a missing application.
        if(getActivity() != null) {
            return (YottaApplication) getActivity().getApplication();
        }
        return null;
    }

    /**
     * The four toast helpers do nothing when detached, so they can be called from callbacks that
     * finish after the fragment is gone.
     */
    protected void shortToast(int message) {
        if(getActivity() != null) {
            Toast.makeText(getActivity(), getString(message), Toast.LENGTH_SHORT).show();
        }
    }

    protected void longToast(int message) {
        if(getActivity() != null) {
            Toast.makeText(getActivity(), getString(message), Toast.LENGTH_LONG).show();
        }
    }

    protected void shortToast(String message) {
        if(getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    protected void longToast(String message) {
        if(getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any stored profile with the same userId is deleted before the new one is saved, so the
     * profile is replaced rather than added twice. That userId is then written under the USERID
     * preference key. Nothing happens when detached.
     */
    public void saveProfile(Profile currentProfile, ProfileController profileController) {
        if(getActivity() != null) {
            Profile userProfile = profileController.getProfile(currentProfile.userId);
            if (null != userProfile) {
                profileController.deleteProfile(userProfile);
            }
            profileController.saveProfile(currentProfile);
            PrefManager.saveString(getActivity(), "USERID", currentProfile.userId);
        }
    }

    protected void checkIfTokenExpired() {
        if(getActivity() != null) {
            if(profileController == null) {
                profileController = new ProfileController(getActivity());
            }
            // Only the first Login record is examined; a null or empty list shows no dialog.
            List<Login> loginList = profileController.getTokenDetails();
            if (loginList != null && loginList.size() > 0) {
                Date currentDate = new Date(System.currentTimeMillis());
                // The expires string is parsed with a pattern of day name, day, month name, year,
                // time and zone offset.
                Date token = Utils.getDateFromString(loginList.get(0).expires, "E, dd MMM yyyy HH:mm:ss Z");
                // Both branches show the same authorization-expired logout dialog, so any stored
                // token record leads to the re-login prompt whichever way the comparison goes.
                if (currentDate.compareTo(token) < 0) {
                    // Token has not expired yet
                    showLogoutDialog(getString(R.string.authorization_expired));
                } else {
                    // show dialog and ask user for login again
                    showLogoutDialog(getString(R.string.authorization_expired));
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the logout button is the only way out. The fragment must
     * be attached; any AppCompactBaseActivity host (home or saved payments) can log out.
     */
    protected void showLogoutDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
            // requireActivity throws if the fragment has detached by the time the button is
            // pressed.
            public void onClick(DialogInterface dialog, int which) {
                ((AppCompactBaseActivity) requireActivity()).cleanUpAndRelogin();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    protected void navigateFragment(Fragment fragment,String tag, Bundle bundle, int container, boolean setTag) {
        // A container id of 0 selects the default R.id.container. For example, navigateFragment(f,
        // "x", null, 0, true) replaces the content of R.id.container and pushes a back-stack entry
        // named x.
        if(container == 0) {
            container = R.id.container;
        }
        // A null bundle leaves any arguments already set on the fragment untouched.
        if(bundle != null) {
            fragment.setArguments(bundle);
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(container, fragment);
        // Without a back-stack entry, Back cannot restore the replaced fragment, and tag is then
        // not used.
        if(setTag) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    /**
     * Copies the content behind a picked uri into the file at orgPath, opening it read-only
     * through the content resolver. A null uri, a null descriptor or an IOException during the
     * copy shows the not_local_file toast. Any other exception, such as a failure to open the uri,
     * is only printed.
     */
    protected void processFileSelected(Uri uri, String orgPath) {

        try {
            if (uri != null) {
                ParcelFileDescriptor parcelFileDescriptor;
                File fileInDownloads = new File(orgPath);
                parcelFileDescriptor = requireActivity().getContentResolver().openFileDescriptor(uri,
                        "r");
                if(parcelFileDescriptor != null) {
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    try {
                        Utils.copyExternalFile(fileDescriptor, fileInDownloads);
                    } catch (IOException e) {
                        shortToast(getString(R.string.not_local_file));
                    }
                } else {
                    shortToast(getString(R.string.not_local_file));
                }
            } else {
                shortToast(getString(R.string.not_local_file));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the dialog but does not show it; the caller must show and dismiss it, and it cannot
     * be cancelled by the user. The view is inflated with no parent because the dialog supplies
     * its own.
     */
    protected androidx.appcompat.app.AlertDialog getProgressDialog(Context context,String message) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        View progressView = getLayoutInflater().inflate(R.layout.fragment_progress, null);
        builder.setCancelable(false);
        TextView header = (TextView) progressView.findViewById(R.id.progress_text);
        header.setText(message);
        builder.setView(progressView);
        return builder.create();
    }

}
