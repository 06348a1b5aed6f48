/*
 * Shows the resident dashboard: it fetches the signed-in profile with the stored token, fills in
 * the amount due, unit and name, and shows or hides the work-order, move-in, lease-renewal,
 * moneyGram and westernUnion cards to match that profile. Click handlers then open other screens
 * or post email requests, and most of them read the shared profile field. That field is set by
 * updateProfileData, which runs after a network fetch, a local "UPDATE_RECEIVER" broadcast or an
 * UpdateProfileEvent. A fetch also follows a successful lease activity result or renewSuccessful.
 * The receiver and the EventBus subscription are added in onAttach and removed in onDetach, so
 * each attach and detach pair registers once.
 */
package net.brilazo.yottatenant.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.ChangePasswordActivity;
import net.brilazo.yottatenant.activities.LeaseDetailsActivity;
import net.brilazo.yottatenant.activities.LeaseEsignActivity;
import net.brilazo.yottatenant.activities.LeaseRenewalCalendar;
import net.brilazo.yottatenant.activities.MTMActivity;
import net.brilazo.yottatenant.activities.MapsActivity;
import net.brilazo.yottatenant.activities.NewWorkOrderActivity;
import net.brilazo.yottatenant.activities.RenewYieldstarActivity;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.activities.movein.MoveInDetailsFragmentActivity;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.BaseResult;
import net.brilazo.yottatenant.api.result.ProfileResult;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.enums.ProfileStatusType;
import net.brilazo.yottatenant.enums.ResidentStatusType;
import net.brilazo.yottatenant.events.PaymentsDissabledEvent;
import net.brilazo.yottatenant.events.UpdateProfileEvent;
import net.brilazo.yottatenant.interfaces.LeaseUpdateMessage;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One fragment is the click listener for every dashboard button and also receives
 * LeaseUpdateMessage callbacks, which it answers by reloading the profile on success.
 */
public class DashboardFragment extends BaseFragment implements View.OnClickListener, LeaseUpdateMessage {

    /**
     * Kept so that updateProfileData, which usually runs later from a network or event callback,
     * can find cards inside the inflated layout.
     */
    private View rootView;
    private ProfileController profileController;
    private TextView outStandingPayment, userName, unitNumber;
    /**
     * Null until the first updateProfileData or receiver update. Handlers such as payment, maps
     * and the email alerts check it for null, but the create_lease and move-in paths read it
     * directly.
     */
    private Profile profile;
    /**
     * One dialog reference is shared by the profile load and both email requests. Each new show
     * replaces the reference, so cancelProgress only reaches the most recent dialog.
     */
    private ProgressDialog pd;
    /**
     * onActivityResult accepts both request codes and reloads the profile when either returns
     * RESULT_OK.
     */
    private static final int PAYMENT_INITIATED = 10001;
    private static final int LEASE_INITIATED = 10002;

    /**
     * With LOCAL_UPDATE true, the application already holds a fresh profile, so the UI is redrawn
     * from it without a network call. Any other broadcast fetches the profile again from the
     * server.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("LOCAL_UPDATE", false)) {
                // The field is replaced before the check, so an unauthenticated profile still
                // becomes the field value even though the UI is not redrawn.
                profile = getApplication().getProfile();
                if (profile.IsAuthenticatedUser) {
                    updateProfileData(profile);
                    saveProfile(profile, profileController);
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
     * Registration happens before super.onAttach and is paired with the unregistering in onDetach.
     * Without that pairing, broadcasts and events would reach a fragment that is no longer
     * attached.
     */
    @Override
    public void onAttach(Context context) {

        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                mMessageReceiver, new IntentFilter("UPDATE_RECEIVER"));

        EventBus.getDefault().register(this);
        super.onAttach(context);
    }

    /**
     * True only when the lease is not PENDING_INITIAL, the profile is active and the resident is
     * CURRENT. Both ids are strings parsed as ints, so a non-numeric value throws, and
     * updateProfileData, its only caller, catches that.
     */
    private boolean isUserAllowedToCreate() {
        return Integer.parseInt(profile.leaseStatusId) != ProfileStatusType.PENDING_INITIAL
                && profile.isActive
                && Integer.parseInt(profile.residentStatusId) == ResidentStatusType.CURRENT;
    }

    private boolean showMoneyGram() {
        return profile.allowMoneyGramOnline;
    }


    /**
     * Creates the controller, sets the title and wires the static buttons before fetching.
     * rootView is assigned before updateProfileUI so the async callback can reach the cards. When
     * offline, the host activity is finished instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dashboard_layout, container, false);
        profileController = new ProfileController(getActivity());
        getSupportActionBar().setTitle(R.string.dashboard);
        setHasOptionsMenu(true);
        setUpUI(view);
        rootView = view;
        if (Utils.isConnectedToNetwork(requireActivity())) {
            updateProfileUI();
        } else {
            shortToast(R.string.no_internet_connection_error);
            requireActivity().finish();
        }
        return view;
    }

    private void setUpUI(View view) {
        outStandingPayment = view.findViewById(R.id.outstanding_payment);
        userName = view.findViewById(R.id.username);
        unitNumber = view.findViewById(R.id.unit_number);

        view.findViewById(R.id.make_payment_button).setOnClickListener(this);
        view.findViewById(R.id.create_service_request).setOnClickListener(this);
        view.findViewById(R.id.send_email).setOnClickListener(this);
        view.findViewById(R.id.money_location).setOnClickListener(this);
        view.findViewById(R.id.units_container).setOnClickListener(this);

        view.findViewById(R.id.wu_location).setOnClickListener(this);
        view.findViewById(R.id.wu_send_email).setOnClickListener(this);
    }

    /**
     * Shows a non-cancelable progress dialog and requests the profile with a "bearer <token>"
     * header, using the TOKEN preference.
     */
    private void updateProfileUI() {
        if (getActivity() != null) {
            pd = ProgressDialog.show(getActivity(), null, "Loading Profile", false);
        }

        APIUtils.getAPIService().getUserProfile(String.format("bearer %s",
                PrefManager.getString(requireActivity(), "TOKEN", ""))).enqueue(new Callback<ProfileResult>() {
            @Override
            public void onResponse(Call<ProfileResult> call, Response<ProfileResult> response) {
                cancelProgress();
                try {
                    // The body counts only when the HTTP call succeeded, the body is present and
                    // its successful flag is set. A 401 goes to checkIfTokenExpired. Any other
                    // failure just closes the dialog.
                    if (response.isSuccessful() && response.body() != null && response.body().successful) {
                        Profile profile = response.body().data;
                        // Authenticated profiles are drawn, saved through the controller and
                        // pushed to the host, which is cast to ResidentHomeActivity.
                        if (profile.IsAuthenticatedUser) {
                            updateProfileData(profile);
                            saveProfile(profile, profileController);
                            if (getActivity() != null) {
                                ((ResidentHomeActivity) getActivity()).updateProfileData(profile);
                            }
                            // An expired password sends the user to ChangePasswordActivity with
                            // the complexity rule and message, and finishes the dashboard's host.
                            if (profile.isPasswordExpired) {
                                shortToast(R.string.invalid_password);
                                Intent intent = new Intent(requireActivity(), ChangePasswordActivity.class);
                                intent.putExtra("passwordComplexity", profile.passwordComplexity);
                                intent.putExtra("passwordComplexityMessage", profile.passwordComplexityMessage);
                                startActivity(intent);
                                requireActivity().finish();
                            }
                        } else {
                            // The logout dialog is shown only while the fragment is added and its
                            // activity is not finishing, so no dialog is opened on a closing
                            // window.
                            if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                                showLogoutDialog(getString(R.string.user_not_authorized));
                            }
                        }
                    } else if (response.code() == 401) {
                        checkIfTokenExpired();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ProfileResult> call, Throwable t) {
                // On a transport failure an attached dashboard shows an error and closes its host.
                // A detached one does nothing.
                if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    cancelProgress();
                    shortToast(R.string.error);
                    requireActivity().finish();
                }
            }
        });
    }

    /**
     * isYieldstarEnabled chooses the renewal screen. Starting it with LEASE_INITIATED means a
     * RESULT_OK return reloads the profile through onActivityResult.
     */
    private void startLeaseRenewal() {
        if (profile.isYieldstarEnabled) {
            startActivityForResult(new Intent(getActivity(), RenewYieldstarActivity.class), LEASE_INITIATED);
        } else {
            startActivityForResult(new Intent(getActivity(), LeaseRenewalCalendar.class), LEASE_INITIATED);
        }
    }

    private void showLeaseDetails() {
        // Clears the application's selected lease before any lease screen opens. E-sign is
        // offered only when showEsign is set and the tenant has not agreed to sign at the leasing
        // office.
        getApplication().setSelectedLease(null);
        if (profile != null && profile.showEsign && !profile.isAgreedtoSignatLeasingOffice) {
            startActivity(new Intent(requireActivity(), LeaseEsignActivity.class));
        } else if (profile != null && profile.isYieldstarEnabled) {
            startActivity(new Intent(requireActivity(), RenewYieldstarActivity.class));
        } else {
            // A null profile also falls through to this branch.
            startActivity(new Intent(requireActivity(), LeaseDetailsActivity.class));
        }
    }

    /**
     * Stores the profile, works out the amount due, fills the labels, toggles the cards, then
     * publishes the profile to the application and compares build versions. The whole body sits in
     * one catch-all, so a null field or a failed parse stops rendering where it happens and leaves
     * the earlier views already updated.
     */
    private void updateProfileData(Profile profile) {
        try {
            double total;
            this.profile = profile;

            // moveInProrates is a string that is shown as-is in the label and also parsed as a
            // double for the total. For example, totalDue 1200, moveInProrates "150.50" and
            // futureBalance 0 give 1350.50. Without prorates, totalDue 1200 and futureBalance 300
            // give 1500.
            if (profile.moneyGramData.showMoveInProrates) {
                rootView.findViewById(R.id.payment_pro_rate_text).setVisibility(View.VISIBLE);
                String proRateText = String.format(Locale.ENGLISH, "%s %s %s", getString(R.string.including),
                        profile.moneyGramData.moveInProrates,
                        getString(R.string.pro_rates));
                ((TextView) rootView.findViewById(R.id.payment_pro_rate_text)).setText(proRateText);

                double proRates = Double.parseDouble(profile.moneyGramData.moveInProrates);
                total = profile.rentAccountLedgerSummary.totalDue
                        + proRates + profile.rentAccountLedgerSummary.futureBalance;

            } else {
                total = profile.rentAccountLedgerSummary.totalDue + profile.rentAccountLedgerSummary.futureBalance;
            }

            outStandingPayment.setText(Utils.getSpannableText(total));
            // getPackageInfo can throw NameNotFoundException, which the surrounding catch absorbs.
            YottaApplication application = getApplication();
            String versionName = requireActivity().getPackageManager()
                    .getPackageInfo(requireActivity().getPackageName(), 0).versionName;

            unitNumber.setText(String.format("%s# %s", getString(R.string.apt), profile.unitNumber));
            userName.setText(String.format(Locale.ENGLISH,"%s %s", profile.firstName, profile.lastName));

            // Hides the work-order card whenever isUserAllowedToCreate fails. This branch never
            // makes the card visible again.
            if (!isUserAllowedToCreate()) {
                rootView.findViewById(R.id.workorder_card).setVisibility(View.GONE);
            }
            // The checklist shows only for the primary resident, with a positive
            // showMoveInCheckList and createMoveInCheckList set. Its listener is attached here
            // rather than in setUpUI because the view may stay hidden.
            if (profile.isPrimary && profile.showMoveInCheckList > 0 && profile.createMoveInCheckList) {
                rootView.findViewById(R.id.movein_checkList).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.movein_checkList).setOnClickListener(this);
            } else {
                rootView.findViewById(R.id.movein_checkList).setVisibility(View.GONE);
            }
            // For a primary resident with renewals enabled, the card shows when showRenewal,
            // PENDING_RENEWAL or showMTM holds. For example, showRenewal false, status
            // PENDING_RENEWAL and showMTM false give a visible card with a view_lease button and a
            // hidden mtm_renew.
            if (profile.isPrimary && profile.renewalsEnabled) {
                if (profile.showRenewal || Integer.parseInt(profile.leaseStatusId) == ProfileStatusType.PENDING_RENEWAL || profile.showMTM) {
                    rootView.findViewById(R.id.lease_renewal_card).setVisibility(View.VISIBLE);
                    // When only showMTM holds, create_lease is hidden and the card offers just the
                    // month-to-month option.
                    if (!profile.showRenewal && Integer.parseInt(profile.leaseStatusId) != ProfileStatusType.PENDING_RENEWAL) {
                        rootView.findViewById(R.id.create_lease).setVisibility(View.GONE);
                    } else {
                        rootView.findViewById(R.id.create_lease).setOnClickListener(this);
                        // PENDING_RENEWAL wins over showRenewal for the texts, and onClick makes
                        // the same check to choose between lease details and a new renewal.
                        if (Integer.parseInt(profile.leaseStatusId) == ProfileStatusType.PENDING_RENEWAL) {
                            ((TextView) rootView.findViewById(R.id.lease_renewal_text)).setText(R.string.post_renew_steps);
                            ((TextView) rootView.findViewById(R.id.create_lease)).setText(R.string.view_lease);
                        } else if (profile.showRenewal) {
                            ((TextView) rootView.findViewById(R.id.lease_renewal_text)).setText(R.string.lease_renew_steps);
                            ((TextView) rootView.findViewById(R.id.create_lease)).setText(R.string.renew_lease);
                        }
                    }
                    if (profile.showMTM) {
                        rootView.findViewById(R.id.mtm_renew).setOnClickListener(this);
                    } else {
                        rootView.findViewById(R.id.mtm_renew).setVisibility(View.GONE);
                    }
                } else {
                    rootView.findViewById(R.id.lease_renewal_card).setVisibility(View.GONE);
                }
            } else {
                rootView.findViewById(R.id.lease_renewal_card).setVisibility(View.GONE);
            }

            // The moneyGram card is hidden unless allowMoneyGramOnline is set; otherwise its
            // receive code, account and company labels are filled.
            if (!showMoneyGram()) {
                rootView.findViewById(R.id.money_gram_card).setVisibility(View.GONE);
            } else {
                updateMoneyGramDetails(this.profile, rootView);
            }

            // The account and company labels read westernUnionData, and the listeners are set
            // again here even though setUpUI already set them.
            if (profile.allowWesternUnionOnline) {
                ((TextView) rootView.findViewById(R.id.wu_account)).
                        setText(String.format("%s %s", getString(R.string.account_number_bill),
                                profile.westernUnionData.accountNumber));
                ((TextView) rootView.findViewById(R.id.wu_company)).
                        setText(String.format("%s %s", getString(R.string.management_company),
                                profile.westernUnionData.companyName));

                rootView.findViewById(R.id.wu_location).setOnClickListener(this);
                rootView.findViewById(R.id.wu_send_email).setOnClickListener(this);
            } else {
                rootView.findViewById(R.id.westrenunion_card).setVisibility(View.GONE);

            }
            // Rebuilds the host's options menu so that it can reflect the new profile.
            requireActivity().invalidateOptionsMenu();

            if (application != null) {
                application.setProfile(profile);
            }

            // Any case-insensitive mismatch between the installed versionName and
            // build.androidVersion prompts, whether the server value is newer or older. The check
            // is skipped for an expired password because that path has already finished the host.
            if (!profile.isPasswordExpired && profile.build != null) {
                if (!versionName.equalsIgnoreCase(profile.build.androidVersion)) {
                    showUpdateAlert(profile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the receive code, account number and company name from moneyGramData into the card. A
     * null moneyGramData throws, and updateProfileData's catch absorbs it.
     */
    private void updateMoneyGramDetails(Profile profile, View view) {
        ((TextView) view.findViewById(R.id.money_receive_code)).
                setText(String.format("%s %s", getString(R.string.money_gram_receive_code),
                        profile.moneyGramData.moneyGramReceiveCode));
        ((TextView) view.findViewById(R.id.account_number)).
                setText(String.format("%s %s", getString(R.string.account_number_bill),
                        profile.moneyGramData.accountNumber));
        ((TextView) view.findViewById(R.id.company_name)).
                setText(String.format("%s %s", getString(R.string.management_company),
                        profile.moneyGramData.companyName));
    }

    /**
     * A forced update gives a dialog that cannot be dismissed and has only the Update button.
     * Otherwise an ignore button is added that just closes the dialog. Update opens the store
     * listing and finishes the host.
     */
    private void showUpdateAlert(Profile profile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_update_title)
                .setMessage(R.string.app_update_message)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openResidentApp();
                        requireActivity().finish();
                    }
                });

        if (profile.build.isAndroidForceUpdate) {
            builder.setCancelable(false);
        } else {
            builder.setNegativeButton(R.string.ignore_download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.show();
    }

    /**
     * Dispatches by view id. Ids that match no branch are ignored.
     */
    @Override
    public void onClick(View view) {
        // The checks run in order. A null profile gives the unknown-state toast.
        // disablePaymentAfterLateFeeDay posts PaymentsDissabledEvent for other subscribers. When
        // neither eCheck nor credit card is allowed online, a toast follows. Otherwise the host
        // loads the payment fragment.
        if (view.getId() == R.id.make_payment_button) {
            if (profile != null) {
                if (!profile.disablePaymentAfterLateFeeDay) {
                    if (profile.allowECheckOnline || profile.allowCreditCardOnline) {
                        performPayment();
                    } else {
                        shortToast(getString(R.string.online_payment_dissabled));
                    }
                } else {
                    EventBus.getDefault().post(new PaymentsDissabledEvent());
                }
            } else {
                shortToast(getString(R.string.unknown_app_state));
            }
        } else if (view.getId() == R.id.create_service_request) {
            openServiceRequests();
        } else if (view.getId() == R.id.send_email) {
            showMoneygramAlert();
        } else if (view.getId() == R.id.money_location) {
            openMapsWithLocation(MapsActivity.SHOW_MOVEYGRAM);
        } else if (view.getId() == R.id.wu_send_email) {
            showWesternUnionAlert();
        } else if (view.getId() == R.id.wu_location) {
            openMapsWithLocation(MapsActivity.SHOW_WESTERNUNION);
        } else if (view.getId() == R.id.units_container) {
            if (getActivity() != null) {
                ((ResidentHomeActivity) getActivity()).showMultiUnitsScreen();
            }
        } else if (view.getId() == R.id.create_lease) {
            // Mirrors the button label set in updateProfileData: PENDING_RENEWAL opens the lease
            // details, anything else starts a renewal for result.
            if (Integer.parseInt(profile.leaseStatusId) == ProfileStatusType.PENDING_RENEWAL) {
                showLeaseDetails();
            } else {
                startLeaseRenewal();
            }
        } else if (view.getId() == R.id.mtm_renew) {
            showMTMActivity();
        } else if (view.getId() == R.id.movein_checkList) {
            openMoveInFlow();
        }
    }

    /**
     * Replaces the application's current work order with a newly created one before opening
     * NewWorkOrderActivity.
     */
    private void openServiceRequests() {
        YottaApplication application = getApplication();
        application.setCurrentWorkOrder(application.createWorkOrder());
        startActivity(new Intent(getActivity(), NewWorkOrderActivity.class));
    }

    private void showMTMActivity() {
        startActivity(new Intent(getActivity(), MTMActivity.class));
    }

    /**
     * The application's current move-in is cleared only when createMoveInCheckList is false,
     * before the move-in screens open.
     */
    private void openMoveInFlow() {
        if (!profile.createMoveInCheckList) {
            getApplication().setCurrentMoveIn(null);
        }
        startActivity(new Intent(getActivity(), MoveInDetailsFragmentActivity.class));
    }

    // SHOW_MOVEYGRAM shows MoneyGram locations, any other value Western Union locations
    private void openMapsWithLocation(int id) {
        // Needs a profile, a network connection and a non-empty location list for the chosen kind.
        // The kind is passed to MapsActivity in the MAP_DETAILS extra.
        if (profile != null) {
            if (!Utils.isConnectedToNetwork(requireContext())) {
                shortToast(R.string.no_internet_connection_error);
                return;
            }
            Intent intent = new Intent(requireContext(), MapsActivity.class);
            if (id == MapsActivity.SHOW_MOVEYGRAM) {
                if (profile.moneyGramData != null && profile.moneyGramData.moneygramLocations != null
                        && profile.moneyGramData.moneygramLocations.size() > 0) {
                    intent.putExtra(MapsActivity.MAP_DETAILS, MapsActivity.SHOW_MOVEYGRAM);
                    startActivity(intent);
                } else {
                    shortToast(getString(R.string.no_money_gram));
                }

            } else {
                if (profile.westernUnionData != null && profile.westernUnionData.westernUnionLocations != null
                        && profile.westernUnionData.westernUnionLocations.size() > 0) {
                    intent.putExtra(MapsActivity.MAP_DETAILS, MapsActivity.SHOW_WESTERNUNION);
                    startActivity(intent);
                } else {
                    shortToast(getString(R.string.no_westernunion_gram));
                }
            }

        } else {
            Toast.makeText(getActivity(), R.string.contact_leasing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Public, and it only delegates to the host's loadPaymentFragment. Nothing happens when the
     * fragment has no activity.
     */
    public void performPayment() {
        ResidentHomeActivity activity = (ResidentHomeActivity) getActivity();
        if (activity != null) {
            activity.loadPaymentFragment();
        }

    }

    /**
     * A non-cancelable confirmation: Yes posts the request and closes the dialog, Cancel only
     * closes it. A null profile gives the contact-leasing toast instead.
     */
    private void showMoneygramAlert() {
        if (profile != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.money_gram);
            builder.setMessage(getString(R.string.send_moneygram));
            builder.setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            submitMoneygramRequest();
                            dialogInterface.cancel();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(getActivity(), R.string.contact_leasing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends moneyGramData.amountToPay unchanged with the bearer token. On success the server's
     * message appears as a long toast. A failed or rejected call only closes the progress dialog.
     */
    private void submitMoneygramRequest() {
        if (getActivity() != null && Utils.isConnectedToNetwork(getActivity())) {
            pd = ProgressDialog.show(getActivity(), null, getString(R.string.send_email), true, false);
            APIUtils.getAPIService().sendMoneygramDetails(String.format("bearer %s",
                    PrefManager.getString(requireActivity(), "TOKEN", "")),
                    profile.moneyGramData.amountToPay).enqueue(new Callback<BaseResult>() {
                @Override
                public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                    cancelProgress();
                    if (response.isSuccessful() && response.body() != null) {
                        longToast(response.body().message);
                    }
                }

                @Override
                public void onFailure(Call<BaseResult> call, Throwable t) {
                    cancelProgress();
                }
            });
        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }

    /**
     * The same confirmation flow as showMoneygramAlert, but Yes calls submitWURequest.
     */
    private void showWesternUnionAlert() {
        if (profile != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.western_union);
            builder.setMessage(getString(R.string.send_wu));
            builder.setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            submitWURequest();
                            dialogInterface.cancel();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(getActivity(), R.string.contact_leasing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike the moneyGram request, the amount is formatted to two decimals with Locale.ENGLISH,
     * so the separator is always a dot: 1350.5 becomes "1350.50".
     */
    private void submitWURequest() {
        if (getActivity() != null && Utils.isConnectedToNetwork(getActivity())) {
            pd = ProgressDialog.show(getActivity(), null, getString(R.string.send_email), true, false);
            APIUtils.getAPIService().sendWesternUnionAsEmail(String.format("bearer %s",
                    PrefManager.getString(requireActivity(), "TOKEN", "")), String.format(Locale.ENGLISH, "%.2f", profile.westernUnionData.amountToPay)).
                    enqueue(new Callback<BaseResult>() {
                        @Override
                        public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                            cancelProgress();
                            if (response.isSuccessful() && response.body() != null) {
                                longToast(response.body().message);
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResult> call, Throwable t) {
                            cancelProgress();
                        }
                    });
        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }

    /**
     * Only the two dashboard request codes with RESULT_OK trigger a reload. All results are still
     * passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PAYMENT_INITIATED || requestCode == LEASE_INITIATED) {
            if (resultCode == Activity.RESULT_OK) {
                updateProfileUI();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels only while the fragment is added and its activity is alive. Otherwise pd is left
     * untouched and keeps its reference.
     */
    private void cancelProgress() {
        if (pd != null) {
            if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                pd.cancel();
            }
        }
    }

    /**
     * First tries the store app's scheme for this package. If no activity handles that intent, it
     * falls back to a web intent for the same listing.
     */
    private void openResidentApp() {
        if (getActivity() != null) {
            String appPackageName = requireActivity().getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                        + appPackageName)));
            }
        }
    }

    /**
     * A successful renewal reported through LeaseUpdateMessage reloads the profile from the
     * server.
     */
    @Override
    public void renewSuccessful() {
        updateProfileUI();
    }

    /**
     * A failed renewal changes nothing on the dashboard.
     */
    @Override
    public void renewalFailure() {

    }

    /**
     * Posted with a profile, the event is drawn and saved without a network call; the field holds
     * event.profile by the time saveProfile runs. Posted without a profile, it triggers a refetch.
     * With the default posting mode, this runs on the poster's thread and touches views.
     */
    @Subscribe
    public void onMessageEvent(UpdateProfileEvent event) {
        if (event.profile != null) {
            updateProfileData(event.profile);
            saveProfile(profile, profileController);
        } else {
            updateProfileUI();
        }
    }

    /**
     * Undoes both registrations from onAttach, before super.onDetach clears the host.
     */
    @Override
    public void onDetach() {
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        }
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

}
