/*
 * Shows the signed-in resident's contact, lease, renewal and late-fee details, and offers password
 * change, logout, saved payments and the move-in checklist. onCreateView shows the profile cached
 * in the application, or fetches one with the stored bearer token when none is cached.
 * updateProfileData fills the text views, sets the profile on the application and checks the app
 * version, while updateUI(Profile) reveals the rows that fit the lease status. A local broadcast,
 * an EventBus UpdateProfileEvent, renewSuccessful and some activity results can each apply a new
 * profile or start a fresh fetch. Both listeners are registered in onAttach and unregistered in
 * onDetach.
 */
package net.brilazo.yottatenant.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.ChangePasswordActivity;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.activities.SavedPaymentsActivity;
import net.brilazo.yottatenant.activities.movein.MoveInDetailsFragmentActivity;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.ProfileResult;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.enums.ProfileStatusType;
import net.brilazo.yottatenant.events.UpdateProfileEvent;
import net.brilazo.yottatenant.interfaces.LeaseUpdateMessage;
import net.brilazo.yottatenant.model.LateFeeData;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements LeaseUpdateMessage so that a successful renewal triggers a profile fetch, and is the
 * click listener for the change-password button and the move-in checklist.
 */
public class ProfileFragment extends BaseFragment implements
        View.OnClickListener, LeaseUpdateMessage {
    /**
     * Request codes checked in onActivityResult; a RESULT_OK reply with either code starts a
     * profile fetch.
     */
    private static final int PAYMENT_INITIATED = 10001;
    private static final int LEASE_INITIATED = 10002;

    /**
     * Bound once in setUpUI and written by updateProfileData; fields whose source value is null or
     * zero keep their earlier text.
     */
    private TextView userName, email, phone, unitNumber, moveInDate, noticeForDate, leaseStatus, transferDate, noticeGivenDate,
            otherApplicants, primary, leaseTerm, renewalTerm, moveOutDate, leaseStartDate, mtmStartDate, leaseEndDate, leaseSignedDate, renewalEndDate, renewalStartDate, renewalSignedDate;
    /**
     * The profile last applied to the views, or null until one is. Click handlers read it.
     */
    private Profile profile;

    /**
     * Created in onCreateView and handed to saveProfile each time a fetched or pushed profile is
     * applied.
     */
    private ProfileController profileController;
    /**
     * Kept so updateProfileData can reach the checklist button and late-fee views after
     * onCreateView returns.
     */
    private View rootView;
    /**
     * Rows and cards that updateUI(Profile) reveals by lease status; it only ever sets them
     * VISIBLE, so a row revealed for one status stays shown if a later profile has another. Only
     * phoneContainer is set GONE, in updateProfileData.
     */
    private LinearLayout leaseSignedContainer, leaseStartContainer, leaseEndContainer, renewalEndContainer, renewalStartContainer,
            renewalTermContainer, mtmStartContainer, noticeGivenContainer, noticeforContainer, transferContainer, moveOutContainer,
            termContainer, moveInContainer, phoneContainer, renewalCard, renewalSignedContainer;
    /**
     * Listens for "UPDATE_RECEIVER" broadcasts. With LOCAL_UPDATE true it applies the profile the
     * application already holds, without the network; any other broadcast starts a fetch.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            if (intent.getBooleanExtra("LOCAL_UPDATE", false)) {
                profile = getApplication().getProfile();

                // A profile whose user is not authenticated is ignored here, with no logout
                // prompt, unlike the network path.
                if (profile.IsAuthenticatedUser) {
                    updateProfileData(profile);
                    updateUI(profile);
                    saveProfile(profile, profileController);

                    // The host must be a ResidentHomeActivity, or the cast throws
                    // ClassCastException.
                    if (getActivity() != null) {
                        ((ResidentHomeActivity) getActivity()).updateProfileData(profile);
                    }
                }
            } else {
                updateProfileUI();
            }

        }
    };
    /**
     * Set by updateProfileUI only when an activity is present, so it may be null; cancelProgress
     * checks for that.
     */
    private ProgressDialog pd;

    @Override
    public void onAttach(Context context) {
        // Registered against the activity's LocalBroadcastManager and paired with the unregister
        // calls in onDetach, so both listeners live from attach to detach.
        LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver(mMessageReceiver, new IntentFilter("UPDATE_RECEIVER"));
        EventBus.getDefault().register(this);

        super.onAttach(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.profile_layout, container, false);

        // Needs the activity, so it is built here rather than at field initialisation.
        profileController = new ProfileController(getActivity());

        getSupportActionBar().setTitle(R.string.profile);

        // Must run before any updateProfileData call, because that method writes into the views
        // bound here.
        setUpUI(v);

        rootView = v;

        setHasOptionsMenu(true);

        // A cached profile is shown at once with no request; only when the application has none
        // does a network fetch start.
        profile = getApplication().getProfile();
        if (profile == null) {
            updateProfileUI();
        } else {
            updateProfileData(profile);
        }

        return v;
    }

    /**
     * Binds every view field. Only the change-password button gets its click listener here; the
     * checklist button gets its listener in updateProfileData.
     */
    private void setUpUI(View v) {
        userName = v.findViewById(R.id.username);
        unitNumber = v.findViewById(R.id.unit_number);
        leaseTerm = v.findViewById(R.id.lease_term);
        moveOutDate = v.findViewById(R.id.move_out);
        leaseStartDate = v.findViewById(R.id.lease_start_date);
        leaseEndDate = v.findViewById(R.id.lease_end_date);
        renewalStartDate = v.findViewById(R.id.renewal_start_date);
        renewalEndDate = v.findViewById(R.id.renewal_end_date);
        renewalSignedDate = v.findViewById(R.id.renewal_signed_date);
        renewalTerm = v.findViewById(R.id.renewal_term);
        leaseSignedDate = v.findViewById(R.id.lease_signed_date);
        leaseStatus = v.findViewById(R.id.lease_status);
        mtmStartDate = v.findViewById(R.id.mtm_start);
        noticeForDate = v.findViewById(R.id.notice_for);
        noticeGivenDate = v.findViewById(R.id.notice_given);
        transferDate = v.findViewById(R.id.transfer);
        phone = v.findViewById(R.id.phone);
        email = v.findViewById(R.id.email);
        otherApplicants = v.findViewById(R.id.other_applicants);
        primary = v.findViewById(R.id.primary_applicant);
        moveInDate = v.findViewById(R.id.move_in);
        v.findViewById(R.id.user_change_pass).setOnClickListener(this);

        termContainer = v.findViewById(R.id.lease_term_container);
        leaseSignedContainer = v.findViewById(R.id.lease_signed_container);
        leaseStartContainer = v.findViewById(R.id.lease_start_container);
        leaseEndContainer = v.findViewById(R.id.lease_end_container);
        renewalCard = v.findViewById(R.id.lease_renewal_card);
        renewalStartContainer = v.findViewById(R.id.renewal_start_container);
        renewalEndContainer = v.findViewById(R.id.renewal_end_container);
        renewalSignedContainer = v.findViewById(R.id.renewal_signed_date_container);
        renewalTermContainer = v.findViewById(R.id.renewal_term_container);
        mtmStartContainer = v.findViewById(R.id.lease_mtm_container);
        noticeGivenContainer = v.findViewById(R.id.lease_noticegiven_container);
        noticeforContainer = v.findViewById(R.id.lease_noticefor_container);
        moveInContainer = v.findViewById(R.id.lease_movein_container);
        moveOutContainer = v.findViewById(R.id.lease_moveout_container);
        transferContainer = v.findViewById(R.id.lease_transfer_container);
        phoneContainer = v.findViewById(R.id.lease_phone_container);
    }

    /**
     * Fetches the profile with an "Authorization"-style value "bearer <token>", the token read
     * from preferences under "TOKEN". requireActivity throws if the fragment is not attached, so
     * it must only be called while attached.
     */
    private void updateProfileUI() {
        if (getActivity() != null) {
            pd = ProgressDialog.show(getActivity(), null, "Loading Profile", false);
        }
        APIUtils.getAPIService().getUserProfile(String.format("bearer %s",
                PrefManager.getString(requireActivity(), "TOKEN", ""))).enqueue(new Callback<ProfileResult>() {
            @Override
            public void onResponse(@NonNull Call<ProfileResult> call, @NonNull Response<ProfileResult> response) {
                // The dialog is cancelled before the isAdded check so it never lingers after the
                // fragment leaves.
                cancelProgress();
                // A fragment left before the reply came has no host to show anything on.
                if (!isAdded()) return;

                // Success needs an HTTP 2xx, a body and the body's own successful flag; any other
                // reply shows nothing.
                if (response.isSuccessful() && response.body() != null && response.body().successful) {
                    Profile profile = response.body().data;
                    if (profile.IsAuthenticatedUser) {
                        updateProfileData(profile);
                        updateUI(profile);
                        saveProfile(profile, profileController);
                        if (getActivity() != null) {
                            ((ResidentHomeActivity) getActivity()).updateProfileData(profile);
                        }
                    } else {
                        // A valid reply for a user who is not authenticated prompts a logout
                        // instead of showing data.
                        showLogoutDialog(getString(R.string.user_not_authorized));
                    }
                } else {
                    // Only a 401 is acted on, via checkIfTokenExpired; other error codes just end
                    // the dialog.
                    if (response.code() == 401) {
                        checkIfTokenExpired();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ProfileResult> call, @NonNull Throwable t) {
                // Network failures only hide the dialog; the views keep whatever they showed
                // before.
                cancelProgress();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.profile_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Both items fall through to super, so the return value is whatever the base class gives.
        if (item.getItemId() == R.id.user_logout) {
            showUserLogout();
        } else if (item.getItemId() == R.id.saved_payments) {
            showSavedPayments();
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("SetTextI18n")
    private void updateProfileData(Profile profile) {
        try {
            this.profile = profile;
            // With an apt string of "Apt" and unitNumber "204", this shows "Apt# 204".
            unitNumber.setText(String.format("%s# %s", getString(R.string.apt), profile.unitNumber));
            userName.setText(String.format(Locale.ENGLISH, "%s %s", profile.firstName, profile.lastName));

            leaseTerm.setText(profile.leaseTerm);
            if (profile.renewalLeaseTerm != null) {
                renewalTerm.setText(profile.renewalLeaseTerm);
            }
            // The *Date string fields supply the displayed text, while their numeric twins such as
            // renewalStartDate or moveoutDate decide below and in updateUI whether a row is filled
            // or shown.
            moveOutDate.setText(Utils.getFormatedDate(profile.moveoutDateDate, "MM/dd/yyyy",
                    "yyyy-MM-dd'T'HH:mm:ss"));
            leaseStartDate.setText(Utils.getFormatedDate(profile.leaseStartDateDate, "MM/dd/yyyy",
                    "yyyy-MM-dd'T'HH:mm:ss"));
            leaseEndDate.setText(Utils.getFormatedDate(profile.leaseEndDateDate, "MM/dd/yyyy",
                    "yyyy-MM-dd'T'HH:mm:ss"));
            // Renewal dates are written only when both numeric start and end are positive; with
            // either at zero the views keep their earlier text.
            if (profile.renewalStartDate > 0 && profile.renewalEndDate > 0) {
                renewalStartDate.setText(Utils.getFormatedDate(profile.renewalStartDateDate, "MM/dd/yyyy",
                        "yyyy-MM-dd'T'HH:mm:ss"));
                renewalEndDate.setText(Utils.getFormatedDate(profile.renewalEndDateDate, "MM/dd/yyyy",
                        "yyyy-MM-dd'T'HH:mm:ss"));
            }
            if (profile.renewalLeaseSignedDate > 0) {
                renewalSignedDate.setText(Utils.getFormatedDate(profile.renewalLeaseSignedDateDate, "MM/dd/yyyy",
                        "yyyy-MM-dd'T'HH:mm:ss"));
            }

            if (profile.otherApplicants != null) {
                otherApplicants.setText(getOtherApplicants(profile.otherApplicants));
            }

            if (profile.primaryApplicantName != null) {
                primary.setText(profile.primaryApplicantName);
            }

            leaseSignedDate.setText(Utils.getFormatedDate(profile.leaseSignedDateDate, "MM/dd/yyyy",
                    "yyyy-MM-dd'T'HH:mm:ss"));
            leaseStatus.setText(profile.leaseStatus);
            mtmStartDate.setText(Utils.getFormatedDate(profile.mtmStartDateDate, "MM/dd/yyyy",
                    "yyyy-MM-dd'T'HH:mm:ss"));
            transferDate.setText(Utils.getFormatedDate(profile.transferDateDate, "MM/dd/yyyy",
                    "yyyy-MM-dd'T'HH:mm:ss"));
            noticeGivenDate.setText(Utils.getFormatedDate(profile.noticeGivenDateDate, "MM/dd/yyyy",
                    "yyyy-MM-dd'T'HH:mm:ss"));
            noticeForDate.setText(Utils.getFormatedDate(profile.noticeForDateDate, "MM/dd/yyyy",
                    "yyyy-MM-dd'T'HH:mm:ss"));
            moveInDate.setText(Utils.getFormatedDate(profile.moveInDateDate, "MM/dd/yyyy",
                    "yyyy-MM-dd'T'HH:mm:ss"));

            // Mobile wins over daytime phone; with both empty the whole phone row is hidden and
            // nothing here shows it again.
            if (!TextUtils.isEmpty(profile.mobile)) {
                phone.setText(profile.mobile);
            } else if (!TextUtils.isEmpty(profile.daytimePhone)) {
                phone.setText(profile.daytimePhone);
            } else {
                phoneContainer.setVisibility(View.GONE);
            }

            email.setText(profile.email);

            // The checklist button shows only for the primary resident when showMoveInCheckList is
            // positive and no checklist exists yet; the click listener is attached only in that
            // case.
            if (profile.isPrimary && profile.showMoveInCheckList > 0 && !profile.createMoveInCheckList) {
                rootView.findViewById(R.id.movein_checkList).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.movein_checkList).setOnClickListener(this);
            } else {
                rootView.findViewById(R.id.movein_checkList).setVisibility(View.GONE);
            }

            // Late-fee details go first, then the status-driven rows; both read this same profile.
            updateUI(rootView, profile);
            updateUI(profile);

            YottaApplication application = getApplication();
            PackageManager manager = requireActivity().getPackageManager();
            // getPackageInfo can throw NameNotFoundException, which the outer catch absorbs along
            // with the version check.
            PackageInfo info = manager.getPackageInfo(requireActivity().getPackageName(), 0);
            String version = info.versionName;

            // Keeps the application's cached profile in step, so a later onCreateView or
            // LOCAL_UPDATE broadcast reuses it.
            if (application != null) {
                application.setProfile(profile);
            }

            // Any difference between the installed versionName and the server's androidVersion
            // shows the alert, whether the installed one is older or newer. For example, "2.3.1"
            // against "2.3.0" alerts, while "2.3.1" against "2.3.1" does not. Case is ignored.
            if (profile.build != null && !version.equalsIgnoreCase(profile.build.androidVersion)) {
                showUpdateAlert(profile);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits on commas and rejoins with a comma and newline: "Ann,Bob,Cy" becomes "Ann," "Bob,"
     * "Cy" on three lines. Spaces after commas are kept, an empty input yields an empty string,
     * and trailing commas vanish because String.split drops trailing empty parts, so "Ann,Bob,"
     * gives two lines.
     */
    private String getOtherApplicants(String applicants) {
        String[] others = applicants.split(",");
        StringBuilder finalString = new StringBuilder();
        for (int i = 0; i < others.length; i++) {
            finalString.append(others[i]);
            if (i < others.length - 1) {
                finalString.append(',').append('\n');
            }
        }
        return finalString.toString();
    }

    /**
     * The Update button opens the store listing and then finishes the host activity. Callers must
     * ensure profile.build is non-null, as updateProfileData does before calling.
     */
    private void showUpdateAlert(@NonNull Profile profile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_update_title);
        builder.setMessage(R.string.app_update_message);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
                openResidentApp();
                requireActivity().finish();
            }
        });

        // A forced update has no second button and cannot be cancelled by back or an outside tap,
        // leaving Update as the only way out.
        if (profile.build.isAndroidForceUpdate) {
            builder.setCancelable(false);
        } else {
            builder.setNegativeButton(R.string.ignore_download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        builder.show();
    }

    /**
     * leaseStatusId must hold a decimal integer; null or other text makes parseInt throw. A status
     * no case matches reveals nothing. Callers other than updateProfileData have no catch around
     * this.
     */
    private void updateUI(Profile profile) {
        switch (Integer.parseInt(profile.leaseStatusId)) {
            case ProfileStatusType.PENDING_INITIAL:
                termContainer.setVisibility(View.VISIBLE);
                leaseStartContainer.setVisibility(View.VISIBLE);
                leaseEndContainer.setVisibility(View.VISIBLE);
                break;
            case ProfileStatusType.ACTIVE:
                termContainer.setVisibility(View.VISIBLE);
                leaseStartContainer.setVisibility(View.VISIBLE);
                leaseEndContainer.setVisibility(View.VISIBLE);
                leaseSignedContainer.setVisibility(View.VISIBLE);
                break;
            case ProfileStatusType.MTM:
                leaseSignedContainer.setVisibility(View.VISIBLE);
                mtmStartContainer.setVisibility(View.VISIBLE);
                break;
            // Both renewal states share this branch. For example, with leaseSignedDate 0 and
            // renewalLeaseSignedDate positive, the renewal card, term and dates show plus the
            // renewal signed row, but not the original lease signed row.
            case ProfileStatusType.SIGNED_RENEWAL:
            case ProfileStatusType.PENDING_RENEWAL:
                renewalCard.setVisibility(View.VISIBLE);
                termContainer.setVisibility(View.VISIBLE);
                leaseStartContainer.setVisibility(View.VISIBLE);
                leaseEndContainer.setVisibility(View.VISIBLE);
                renewalStartContainer.setVisibility(View.VISIBLE);
                renewalEndContainer.setVisibility(View.VISIBLE);
                renewalTermContainer.setVisibility(View.VISIBLE);
                if (profile.leaseSignedDate > 0) {
                    leaseSignedContainer.setVisibility(View.VISIBLE);
                }
                if (profile.renewalLeaseSignedDate > 0) {
                    renewalSignedContainer.setVisibility(View.VISIBLE);
                }
                break;
            case ProfileStatusType.ON_NOTICE_TRANSFER:
                leaseSignedContainer.setVisibility(View.VISIBLE);
                noticeGivenContainer.setVisibility(View.VISIBLE);
                noticeforContainer.setVisibility(View.VISIBLE);
                transferContainer.setVisibility(View.VISIBLE);
                break;
            case ProfileStatusType.ON_NOTICE_MOVEOUT:
                leaseSignedContainer.setVisibility(View.VISIBLE);
                noticeGivenContainer.setVisibility(View.VISIBLE);
                noticeforContainer.setVisibility(View.VISIBLE);
                break;
            case ProfileStatusType.EVICTION:
                leaseSignedContainer.setVisibility(View.VISIBLE);
                break;
            // Transferred and moved-out leases share this branch; the move-out row needs a
            // positive moveoutDate.
            case ProfileStatusType.TRANSFERRED:
            case ProfileStatusType.MOVEOUT:
                leaseSignedContainer.setVisibility(View.VISIBLE);
                if (profile.moveoutDate > 0) {
                    moveOutContainer.setVisibility(View.VISIBLE);
                }
                break;
            case ProfileStatusType.MOVEOUT_EVICTION:
                noticeGivenContainer.setVisibility(View.VISIBLE);
                noticeforContainer.setVisibility(View.VISIBLE);
                moveInContainer.setVisibility(View.VISIBLE);
                if (profile.moveoutDate > 0) {
                    moveOutContainer.setVisibility(View.VISIBLE);
                }
                break;
            // A pending transfer shows its end date only when leaseEndDate is positive.
            case ProfileStatusType.PENDING_TRANSFER:
                leaseStartContainer.setVisibility(View.VISIBLE);
                if (profile.leaseEndDate > 0) {
                    leaseEndContainer.setVisibility(View.VISIBLE);
                }
                leaseSignedContainer.setVisibility(View.VISIBLE);
                break;
            case ProfileStatusType.PENDING_MTM:
                mtmStartContainer.setVisibility(View.VISIBLE);
                leaseStartContainer.setVisibility(View.VISIBLE);
                leaseEndContainer.setVisibility(View.VISIBLE);
                leaseSignedContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.user_change_pass) {
            showChangePassFlow();
        } else if (v.getId() == R.id.movein_checkList) {
            openMoveInFlow();
        }
    }

    /**
     * Passes the profile's password complexity rule and message to the change-password screen.
     * When the password has expired, the host activity is finished so back does not return to it.
     */
    private void showChangePassFlow() {
        // No profile has been shown when none was cached and its request failed.
        if (profile == null) {
            shortToast(R.string.unknown_app_state);
            return;
        }
        Intent i = new Intent(requireActivity(), ChangePasswordActivity.class);
        i.putExtra("passwordComplexity", profile.passwordComplexity);
        i.putExtra("passwordComplexityMessage", profile.passwordComplexityMessage);
        startActivity(i);
        if (profile.isPasswordExpired)
            requireActivity().finish();
    }

    /**
     * Yes hands off to the host's cleanUpforRelogin, so the host must be a ResidentHomeActivity;
     * No only closes the dialog.
     */
    private void showUserLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.logout);
        builder.setMessage(R.string.logout_message);
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((ResidentHomeActivity) requireActivity()).cleanUpforRelogin();
                    }
                });
        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Reached only from the checklist button, which exists only after updateProfileData has set
     * profile. With no checklist created, the application's current move-in is set to null before
     * the details screen opens.
     */
    private void openMoveInFlow() {
        if (!profile.createMoveInCheckList) {
            getApplication().setCurrentMoveIn(null);
        }
        startActivity(new Intent(getActivity(), MoveInDetailsFragmentActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Both code and result must match; a cancelled result or any other code only reaches
        // super.
        if ((requestCode == PAYMENT_INITIATED || requestCode == LEASE_INITIATED) && resultCode == Activity.RESULT_OK) {
            updateProfileUI();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Safe to call when no dialog was ever shown, since pd stays null then.
     */
    private void cancelProgress() {
        if (pd != null)
            pd.cancel();
    }

    private void openResidentApp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(String.format(Locale.ENGLISH, "market://details?id=%s",
                requireActivity().getPackageName())));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without a store app, the store's web page opens instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH,
                    "https://play.google.com/store/apps/details?id=%s", requireActivity().getPackageName()))));
        }
    }

    /**
     * Late-fee views are filled only when the profile carries late-fee data; otherwise they keep
     * their layout defaults.
     */
    private void updateUI(View view, Profile profile) {
        if (profile.lateFeeData != null) {

            updateLateFeeDetails(profile.lateFeeData, view);
        }
    }

    /**
     * Fee amounts are set as plain text, while the late-fee day texts are parsed as HTML, in
     * legacy mode on API 24 and later and with the older one-argument call before that. The second
     * day and second fee rows are only ever made visible here, never hidden.
     */
    private void updateLateFeeDetails(@NonNull LateFeeData data, @NonNull View view) {
        ((TextView) view.findViewById(R.id.daily_late_fee)).setText(data.dailyLateFee);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView) view.findViewById(R.id.initial_monthly_late)).setText(Html.fromHtml(data.initialLateFeeDay, Html.FROM_HTML_MODE_LEGACY));
        } else {
            ((TextView) view.findViewById(R.id.initial_monthly_late)).setText(Html.fromHtml(data.initialLateFeeDay));
        }

        ((TextView) view.findViewById(R.id.initial_late_fee)).setText(data.initialLateFee);

        if (data.showSecondLateFeeDay) {
            view.findViewById(R.id.second_latefeeday_container).setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ((TextView) view.findViewById(R.id.second_late_fee_day))
                        .setText(Html.fromHtml(data.secondLateFeeDay, Html.FROM_HTML_MODE_LEGACY));
            } else {
                ((TextView) view.findViewById(R.id.second_late_fee_day))
                        .setText(Html.fromHtml(data.secondLateFeeDay));
            }
        }

        if (data.showSecondLateFee) {
            view.findViewById(R.id.second_latefee_container).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.second_late_fee)).setText(data.secondLateFee);
        }
    }

    /**
     * A successful renewal refetches so the renewal rows and dates come from the server.
     */
    @Override
    public void renewSuccessful() {
        updateProfileUI();
    }

    @Override
    public void renewalFailure() {

    }

    /**
     * Uses EventBus's default delivery on the posting thread, so events must be posted from the
     * main thread because this touches views. Unlike the broadcast and network paths, it skips the
     * IsAuthenticatedUser check and does not notify the host activity. An event without a profile
     * starts a fetch.
     */
    @Subscribe
    public void onMessageEvent(@NonNull UpdateProfileEvent event) {
        if (event.profile != null) {
            updateProfileData(event.profile);
            updateUI(event.profile);
            // this.profile equals event.profile here, since updateProfileData sets it first.
            saveProfile(profile, profileController);
        } else {
            updateProfileUI();
        }
    }

    @Override
    public void onDetach() {
        // Undoes both registrations from onAttach, so no broadcast or event reaches a detached
        // fragment.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mMessageReceiver);
        EventBus.getDefault().unregister(this);

        super.onDetach();
    }

    /**
     * Opens the saved payments screen with no extras and no result expected.
     */
    private void showSavedPayments() {
        startActivity(new Intent(requireActivity(), SavedPaymentsActivity.class));
    }
}
