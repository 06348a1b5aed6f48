/*
 * Shows a lease renewal offer and lets the tenant create, update or cancel the renewal through the
 * API service. On create, it reads the app's profile, sets up the term spinner and start date, and
 * loads the lease terms. Setting the spinner selection after the terms arrive triggers a billing
 * estimate request, whose result rebuilds the summary table and late-fee fields and then adjusts
 * the detail buttons. The menu actions each send one request behind the shared progress dialog. A
 * successful create or update refetches the profile, stores it, posts an update event and moves to
 * the e-sign screen or closes. All requests send the stored token as a bearer header, and all
 * callbacks write the activity's fields on the main thread.
 */
package net.brilazo.yottatenant.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.LeaseTermAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.BaseResult;
import net.brilazo.yottatenant.api.result.BillingSetupDetailsResult;
import net.brilazo.yottatenant.api.result.LeaseRenewResult;
import net.brilazo.yottatenant.api.result.LeaseTermResult;
import net.brilazo.yottatenant.api.result.ProfileResult;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.enums.ProfileStatusType;
import net.brilazo.yottatenant.events.UpdateProfileEvent;
import net.brilazo.yottatenant.model.APIError;
import net.brilazo.yottatenant.model.LateFeeData;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.renewal.BillingDetails;
import net.brilazo.yottatenant.model.renewal.BillingSetupSummary;
import net.brilazo.yottatenant.model.renewal.CreateLeaseModel;
import net.brilazo.yottatenant.model.renewal.DayDetails;
import net.brilazo.yottatenant.model.renewal.LeaseTerm;
import net.brilazo.yottatenant.model.renewal.YieldStartLeaseDetails;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * *
 * This page is to show Lease Renewal Details for YieldStart.
 */
public class RenewYieldstarActivity extends AppCompactBaseActivity implements View.OnClickListener {

    /**
     * Spinner holding the term list; its selection listener drives the billing estimate requests.
     */
    private Spinner leaseTerms;
    private TableLayout summaryTable;
    /**
     * Term data from the last successful terms response; null until it arrives, and the selection
     * listener ignores events before that.
     */
    private YieldStartLeaseDetails leaseDetails;
    private LeaseTermAdapter leaseTermAdapter;
    /**
     * Shared by every request; each new request replaces it, so cancelProgress only ever dismisses
     * the most recently shown dialog.
     */
    private ProgressDialog pd;
    private BillingDetails billingDetails;
    /**
     * Only read by showCalendarScreen, where it takes priority over the profile's renewal end
     * date.
     */
    private DayDetails dayDetails;
    /**
     * Start date sent by createLease for month-to-month leases; set from the profile in onCreate
     * and replaced by the date picker.
     */
    private Date selectedLeaseStartDate;
    /**
     * Term currently picked in the spinner; createLease and updateLease refuse to send a request
     * while it is null.
     */
    private LeaseTerm selectedLeaseTerm;
    /**
     * False until the first selection event has been handled, so the update-or-cancel flow can
     * treat that first event differently.
     */
    private boolean leaseTermSelected;
    private Profile profile;
    /**
     * Set after a successful create or update, so the home button finishes with RESULT_OK.
     */
    private boolean leaseUpdated;
    /**
     * Copied from the profile's allowUpdateORCancelRenewal and refreshed when a new profile is
     * fetched; it switches the menu, first-estimate and initial-selection behaviour.
     */
    private boolean showCancelLeaseFlow;

    @Override protected int getLayoutResource() {
        return R.layout.activity_yield_details;
    }

    @Override protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.lease_renewal);
        }
        // The profile must already be loaded in the app object; the fields of a null profile would
        // throw on the next line.
        profile = getApp().getProfile();
        showCancelLeaseFlow = profile.allowUpdateORCancelRenewal;
        summaryTable = (TableLayout) findViewById(R.id.summary_table_layout);
        leaseTerms = (Spinner) findViewById(R.id.lease_term);
        leaseTerms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Reads the term at the spinner position, shows its end date and requests a billing
            // estimate. In the update-or-cancel flow, the first event asks for a prorated estimate
            // on the profile's renewal rent, so the existing renewal is shown first; later events
            // use the term's final rent without proration. Outside that flow, every event uses the
            // term's final rent.
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (leaseDetails != null && leaseDetails.leaseTerms != null) {
                    selectedLeaseTerm = leaseDetails.leaseTerms.get(position);
                    ((TextView) findViewById(R.id.lease_end_date)).setText(
                            Utils.getDateFromTicks(selectedLeaseTerm.endDate, true));
                    if (showCancelLeaseFlow && leaseTermSelected) {
                        getLeaseBillingDetails(selectedLeaseTerm.finalRent, false);
                    } else if (showCancelLeaseFlow) {
                        getLeaseBillingDetails(profile.renewalRent, true);
                    } else {
                        getLeaseBillingDetails(selectedLeaseTerm.finalRent, false);
                    }
                    // Set after the request is sent, so the check above sees false only on the
                    // very first selection.
                    leaseTermSelected = true;
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        if (showCancelLeaseFlow) {
            // Shows the profile's renewal start and end dates before the terms load; the end date
            // is overwritten once a term is selected.
            updateUIWithProrates();
        }
        // leaseStatusId is stored as a string; a non-numeric value throws NumberFormatException
        // here and in the other places that parse it.
        int leaseStatusId = Integer.parseInt(profile.leaseStatusId);
        // Both branches show the same renewal start date. Only month-to-month leases make the
        // calendar icon open the date picker; for other statuses it is hidden.
        if (leaseStatusId == ProfileStatusType.MTM) {
            selectedLeaseStartDate = Utils.getDate(profile.renewalStartDate);
            ((TextView) findViewById(R.id.lease_start_date)).setText(
                    Utils.getDateFromTicks(profile.renewalStartDate, true));
            findViewById(R.id.lease_date_cal).setOnClickListener(this);
        } else {
            selectedLeaseStartDate = Utils.getDate(profile.renewalStartDate);
            ((TextView) findViewById(R.id.lease_start_date)).setText(
                    Utils.getDateFromTicks(profile.renewalStartDate, true));
            findViewById(R.id.lease_date_cal).setVisibility(View.GONE);
        }
        // Called last, so the spinner listener and start date are ready before the terms response
        // can set a selection.
        getLeaseTermDetails();
    }

    /**
     * Runs after each late-fee update. It hides the calendar button for a pending renewal that
     * cannot be changed, and shows and wires the e-sign button only when the update-or-cancel flow
     * is on and the profile allows e-signing but has not agreed to sign at the office.
     */
    private void updateDetailButtons() {
        int leaseStatusId = Integer.parseInt(profile.leaseStatusId);
        if (leaseStatusId == ProfileStatusType.PENDING_RENEWAL && !profile.allowUpdateORCancelRenewal) {
            findViewById(R.id.show_calendar).setVisibility(View.INVISIBLE);
        }
        if (showCancelLeaseFlow && profile.showEsign && profile.isEsignAllowed
                && !profile.isAgreedtoSignatLeasingOffice) {
            findViewById(R.id.showEsign).setVisibility(View.VISIBLE);
            findViewById(R.id.showEsign).setOnClickListener(this);
        }
    }

    /**
     * Fetches a billing estimate for the given rent and, on a successful response with a body,
     * replaces billingDetails and redraws the table and late-fee fields. When offline, or when the
     * request fails, nothing is shown and the previous values stay on screen.
     */
    private void getLeaseBillingDetails(double amount, boolean useProrate) {
        if (Utils.isConnectedToNetwork(this)) {
            Call<BillingSetupDetailsResult> getBillingEstimates = APIUtils.getAPIService(). getBillingEsitmates(
                    String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")), profile.leaseId, amount, useProrate);
            getBillingEstimates.enqueue(new Callback<BillingSetupDetailsResult>() {
                @Override public void onResponse(Call<BillingSetupDetailsResult> call,
                                                 Response<BillingSetupDetailsResult> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        BillingSetupDetailsResult result = response.body();
                        billingDetails = result.data;
                        updateUI();
                        // billingDetails.lateFeeData is used without a null check, so the response
                        // must include it.
                        updateLateFeeDetails(billingDetails.lateFeeData);
                    }
                }

                @Override
                public void onFailure(Call<BillingSetupDetailsResult> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Keeps child 0, the header row, and removes index 1 until only that one child is left; a
     * table with 5 children needs 4 removals.
     */
    private void clearSummaryTable() {
        while (summaryTable.getChildCount() > 1) {
            summaryTable.removeView(summaryTable.getChildAt(1));
        }
    }

    /**
     * Fills the late-fee text views; the two day fields hold HTML and go through Html.fromHtml,
     * using the mode-aware overload from API 24 (N) on.
     */
    private void updateLateFeeDetails(LateFeeData lateFeeData) {
        ((TextView) findViewById(R.id.daily_late_fee)).setText(lateFeeData.dailyLateFee);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView) findViewById(R.id.initial_monthly_late)).setText(Html.fromHtml(lateFeeData.initialLateFeeDay,
                    Html.FROM_HTML_MODE_LEGACY));
        } else {
            ((TextView) findViewById(R.id.initial_monthly_late)).setText(Html.fromHtml(lateFeeData.initialLateFeeDay));
        }
        ((TextView) findViewById(R.id.initial_late_fee)).setText(lateFeeData.initialLateFee);
        // The second-fee containers are only ever made visible here, never hidden again, so once
        // one is shown it stays shown for the life of the screen.
        if (lateFeeData.showSecondLateFeeDay) {
            findViewById(R.id.second_latefeeday_container).setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ((TextView) findViewById(R.id.second_late_fee_day)).setText(Html.fromHtml(
                        lateFeeData.secondLateFeeDay, Html.FROM_HTML_MODE_LEGACY));
            } else {
                ((TextView) findViewById(R.id.second_late_fee_day)).setText(Html.fromHtml(lateFeeData.secondLateFeeDay));
            }
        }
        if (lateFeeData.showSecondLateFee) {
            findViewById(R.id.second_latefee_container).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.second_late_fee)).setText(lateFeeData.secondLateFee);
        }
        updateDetailButtons();
    }

    private void updateUI() {
        clearSummaryTable();
        addItemsToSummaryTable();
    }

    /**
     * Safe to call before any dialog has been shown, because pd starts out null.
     */
    private void cancelProgress() {
        if (pd != null) {
            pd.cancel();
        }
    }

    /**
     * Outside the update or cancel flow, status 12 leaves all three items at their menu-resource
     * defaults. The menu is cleared first, since it is prepared again each time it is shown.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Inflating the menu resource resets every item to its declared visibility before the
        // flow-specific overrides below.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_leasedetails, menu);
        if (showCancelLeaseFlow) {
            menu.findItem(R.id.cancel_lease).setVisible(true);
            menu.findItem(R.id.update_lease).setVisible(true);
            menu.findItem(R.id.create_lease).setVisible(false);
        } else {
            int statusId = Integer.parseInt(profile.leaseStatusId);
            if (statusId != ProfileStatusType.PENDING_RENEWAL) {
                menu.findItem(R.id.create_lease).setVisible(true);
                menu.findItem(R.id.cancel_lease).setVisible(false);
                menu.findItem(R.id.update_lease).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch starts a flow and then falls through to the base handler, so the return
        // value comes from the superclass.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // RESULT_OK tells the caller that the lease changed, which happens only after a
            // successful create or update.
            if (leaseUpdated) {
                setResult(RESULT_OK);
            }
            finish();
        } else if (id == R.id.cancel_lease) {
            showCancelLeaseAlert();
        } else if (id == R.id.update_lease) {
            updateLease();
        } else if (id == R.id.create_lease) {
            createLease();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation; only the positive button goes on to send the cancel request.
     */
    private void showCancelLeaseAlert() {
        new AlertDialog.Builder(context).setTitle(
                R.string.cancel_lease).setMessage(R.string.cancel_lease_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelLease();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }) //setting the ALERT DIALOG ICON
                .setIcon(R.drawable.ic_dialog_alert).show();
    }

    /**
     * Without a term picked in the spinner only a message is shown. The start date stays the
     * profile's renewal start; only the term, end date and rent change.
     */
    private void updateLease() {
        if (selectedLeaseTerm == null) {
            shortToast(R.string.no_valid_term);
        } else if (Utils.isConnectedToNetwork(this)) {
            // The request reuses the existing renewal lease id, and the rent is narrowed from
            // double to float for the model.
            CreateLeaseModel model = new CreateLeaseModel();
            model.leaseId = Integer.parseInt(profile.leaseId);
            model.renewalLeaseId = Integer.parseInt(profile.renewalLeaseId);
            model.leaseStartDate = profile.renewalStartDate;
            model.leaseEndDate = selectedLeaseTerm.endDate;
            model.leaseTermId = selectedLeaseTerm.leaseTermId;
            model.renewalRent = (float) selectedLeaseTerm.finalRent;
            model.leaseSourceId = 7;
            // Indeterminate and not cancelable, so the user cannot dismiss it while the request
            // runs; the callbacks close it.
            pd = ProgressDialog.show(this, "", getString(R.string.renewing_lease), true, false);
            Call<LeaseRenewResult> updateLease = APIUtils.getAPIService().updateLease(
                    String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")), model);
            updateLease.enqueue(new Callback<LeaseRenewResult>() {
                @Override
                public void onResponse(Call<LeaseRenewResult> call, Response<LeaseRenewResult> response) {
                    cancelProgress();
                    if (response.isSuccessful() && response.body() != null) {
                        LeaseRenewResult result = response.body();
                        // HTTP success alone is not enough; the body's successful flag decides
                        // between refreshing the profile and showing the server's message.
                        if (result.successful) {
                            getUpdatedProfile();
                            // Set right after the profile refresh is started; that refresh usually
                            // closes this screen itself.
                            leaseUpdated = true;
                        } else {
                            Toast.makeText(RenewYieldstarActivity.this, result.message, Toast.LENGTH_SHORT).show();
                        }
                    } else if (response.errorBody() != null) {
                        // The error body is parsed as APIError. Gson returns null for an empty
                        // body, so nothing is shown in that case; a body that is not JSON shows
                        // the generic error.
                        Gson gson = new Gson();
                        Type type = new TypeToken<APIError>() {
                        }.getType();
                        try {
                            APIError apiError = gson.fromJson(response.errorBody().charStream(), type);
                            if (apiError != null) {
                                longToast(apiError.Message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            shortToast(R.string.error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<LeaseRenewResult> call, Throwable t) {
                    cancelProgress();
                    shortToast(R.string.error);
                }
            });
        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }

    /**
     * Dispatches clicks from the e-sign button, the calendar button and the start-date calendar
     * icon, which are the views this activity registers as listener.
     */
    @Override public void onClick(View v) {
        if (v.getId() == R.id.showEsign) {
            showEsignScreen();
        } else if (v.getId() == R.id.show_calendar) {
            showCalendarScreen();
        } else if (v.getId() == R.id.lease_date_cal) {
            showDatePicker();
        }
    }

    /**
     * Opens the renewal calendar at a preselected date and closes this screen. The day details win
     * if present; otherwise a pending renewal uses the profile's renewal end date, and -1 is
     * passed when neither applies.
     */
    private void showCalendarScreen() {
        long selectedDate = -1;
        if (dayDetails != null) {
            selectedDate = dayDetails.calendarDate;
        } else {
            if (Integer.parseInt(profile.leaseStatusId) == ProfileStatusType.PENDING_RENEWAL) {
                selectedDate = profile.renewalEndDate;
            }
        }
        Intent intent = new Intent(this, LeaseRenewalCalendar.class);
        intent.putExtra(LeaseRenewalCalendar.SELECTED_DATE, selectedDate);
        startActivity(intent);
        finish();
    }

    /**
     * Finishes this activity after starting the e-sign screen, so going back from e-signing does
     * not return here.
     */
    private void showEsignScreen() {
        Intent intent = new Intent(this, LeaseEsignActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Creates a new renewal from the selected term. A missing term shows a message; a term with a
     * null start date does nothing.
     */
    private void createLease() {
        if (selectedLeaseTerm != null && selectedLeaseStartDate != null) {
            if (Utils.isConnectedToNetwork(this)) {
                CreateLeaseModel model = new CreateLeaseModel();
                model.leaseId = Integer.parseInt(profile.leaseId);
                int statusId = Integer.parseInt(profile.leaseStatusId);
                // Only month-to-month leases send the date picked by the user, converted from
                // milliseconds with Utils.getTicksFromMilli; other statuses send the profile's
                // renewal start as it is.
                if (statusId == ProfileStatusType.MTM) {
                    model.leaseStartDate = Utils.getTicksFromMilli(selectedLeaseStartDate.getTime());
                } else {
                    model.leaseStartDate = profile.renewalStartDate;
                }
                model.leaseEndDate = selectedLeaseTerm.endDate;
                model.leaseTermId = selectedLeaseTerm.leaseTermId;
                model.renewalRent = (float) selectedLeaseTerm.finalRent;
                model.leaseSourceId = 7;
                pd = ProgressDialog.show(this, "", getString(R.string.renewing_lease), true, false);
                Call<LeaseRenewResult> creatLease = APIUtils.getAPIService(). creatYieldStarLease(
                        String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")), "application/json", model);
                creatLease.enqueue(new Callback<LeaseRenewResult>() {
                    @Override
                    public void onResponse(Call<LeaseRenewResult> call, Response<LeaseRenewResult> response) {
                        cancelProgress();
                        if (response.isSuccessful() && response.body() != null) {
                            LeaseRenewResult result = response.body();
                            // The response is handled the same way as in updateLease: a successful
                            // flag refreshes the profile, otherwise the server's message is shown.
                            if (result.successful) {
                                getUpdatedProfile();
                                leaseUpdated = true;
                            } else {
                                Toast.makeText(RenewYieldstarActivity.this, result.message, Toast.LENGTH_SHORT).show();
                            }
                        } else if (response.errorBody() != null) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<APIError>() {
                            }.getType();
                            try {
                                APIError apiError = gson.fromJson(response.errorBody().charStream(), type);
                                if (apiError != null) {
                                    longToast(apiError.Message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                shortToast(R.string.error);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<LeaseRenewResult> call, Throwable t) {
                        cancelProgress();
                        shortToast(R.string.error);
                    }
                });
            } else {
                shortToast(R.string.no_internet_connection_error);
            }
        } else {
            if (selectedLeaseTerm == null) {
                shortToast(R.string.no_valid_term);
            }
        }
    }

    /**
     * Loads the available terms without a connectivity check. An empty or missing list closes the
     * screen after a message, because the spinner and summary cannot be filled without terms.
     */
    private void getLeaseTermDetails() {
        pd = ProgressDialog.show(this, "", getString(R.string.loading), true, false);
        Call<LeaseTermResult> termResultCall = APIUtils.getAPIService(). getLeaseTermsforYieldStar(
                String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")), profile.leaseId);
        termResultCall.enqueue(new Callback<LeaseTermResult>() {
            @Override public void onResponse(Call<LeaseTermResult> call, Response<LeaseTermResult> response) {
                cancelProgress();
                if (response.isSuccessful() && response.body() != null) {
                    LeaseTermResult result = response.body();
                    if (result.successful) {
                        // ysdata must be present when successful is true; its leaseTerms are read
                        // right away.
                        leaseDetails = result.ysdata;
                        if (leaseDetails.leaseTerms != null && leaseDetails.leaseTerms.size() > 0) {
                            leaseTermAdapter = new LeaseTermAdapter(RenewYieldstarActivity.this,
                                    leaseDetails.leaseTerms);
                            leaseTerms.setAdapter(leaseTermAdapter);
                            // The update-or-cancel flow preselects the term already on the renewal
                            // by looking up its position from the profile's term id; otherwise the
                            // cheapest term is preselected.
                            if (showCancelLeaseFlow) {
                                int termId = Integer.parseInt(profile.renewalLeaseTermId);
                                // The selection made here normally fires onItemSelected, which
                                // makes the first billing estimate request.
                                leaseTerms.setSelection(leaseTermAdapter.getPositionForId(termId));

                            } else {
                                int position = selectLeaseMonthPosition(leaseDetails.leaseTerms);
                                leaseTerms.setSelection(position);
                            }
                        } else {
                            shortToast(R.string.no_lease_terms);
                            finish();
                        }
                    } else {
                        Toast.makeText(RenewYieldstarActivity.this, result.message, Toast.LENGTH_SHORT).show();
                    }
                } else if (response.errorBody() != null) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<APIError>() {
                    }.getType();
                    try {
                        APIError apiError = gson.fromJson(response.errorBody().charStream(), type);
                        if (apiError != null) {
                            longToast(apiError.Message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        shortToast(R.string.error);
                    }
                }
            }

            @Override public void onFailure(Call<LeaseTermResult> call, Throwable t) {
                cancelProgress();
                shortToast(R.string.error);
            }
        });
    }

    /**
     * Returns the index of the lowest finalRent. Any rent below the start value replaces it, and
     * the strict comparison keeps the first of equal rents. For rents 1500, 1400, 1400, 1600 the
     * result is 1; an empty list returns 0.
     */
    private int selectLeaseMonthPosition(List<LeaseTerm> leaseTerms) {
        int position = 0;
        double rent = 199999999;
        for (int i = 0; i < leaseTerms.size(); i++) {
            LeaseTerm term = leaseTerms.get(i);
            if (term.finalRent < rent) {
                rent = term.finalRent;
                position = i;
            }
        }
        return position;
    }

    /**
     * Fetches the profile again after a lease change. It applies the profile only for an
     * authenticated user, and otherwise just closes the dialog and stays on screen.
     */
    private void getUpdatedProfile() {
        pd = ProgressDialog.show(this, null, "Loading Profile", false);
        Call<ProfileResult> userProfile = APIUtils.getAPIService().getUserProfile(
                String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")));
        userProfile.enqueue(new Callback<ProfileResult>() {
            @Override public void onResponse(Call<ProfileResult> call, Response<ProfileResult> response) {
                cancelProgress();
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().successful) {
                        Profile profileObj = response.body().data;
                        if (profileObj.IsAuthenticatedUser) {
                            ProfileController controller = new ProfileController(RenewYieldstarActivity.this);
                            // The stored copy for the same user id is deleted before the new one
                            // is saved, so the store holds one profile per user.
                            Profile profileOld = controller.getProfile(profileObj.userId);
                            if (profileOld != null) {
                                controller.deleteProfile(profileOld);
                            }
                            controller.saveProfile(profileObj);
                            getApp().setProfile(profileObj);
                            // The flow flag and the profile field are refreshed together, so later
                            // reads use the new profile.
                            showCancelLeaseFlow = profileObj.allowUpdateORCancelRenewal;
                            profile = profileObj;
                            // Post Update profile event.
                            UpdateProfileEvent event = new UpdateProfileEvent();
                            event.profile = profileObj;
                            EventBus.getDefault().post(event);
                            // After the profile is saved, the screen moves to e-signing if the new
                            // profile allows it, or closes otherwise.
                            if (profile.isEsignAllowed) {
                                showEsignScreen();
                            } else {
                                finish();
                            }
                        }
                    }
                }
            }

            @Override public void onFailure(Call<ProfileResult> call, Throwable t) {
                cancelProgress();
            }
        });
    }

    /**
     * Cancels the renewal lease identified by the profile's renewalLeaseId. Any successful HTTP
     * status counts as success, with no check of the body.
     */
    private void cancelLease() {
        pd = ProgressDialog.show(this, null, getString(R.string.cancel_Lease_request), false);
        Call<BaseResult> cancelLease = APIUtils.getAPIService().cancelLease(
                String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")), profile.renewalLeaseId, 7);
        cancelLease.enqueue(new Callback<BaseResult>() {
            @Override public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                cancelProgress();
                if (response.isSuccessful()) {
                    shortToast(getString(R.string.cancelled_lease_successfully));
                    // This event carries no profile, unlike the one posted after a create or
                    // update.
                    EventBus.getDefault().post(new UpdateProfileEvent());
                    setResult(RESULT_OK);
                    RenewYieldstarActivity.this.finish();
                } else if (response.errorBody() != null) {
                    showErrorMessage(response);
                }
            }

            @Override public void onFailure(Call<BaseResult> call, Throwable t) {
                cancelProgress();
                shortToast(R.string.error);
            }
        });
    }

    /**
     * Parses the error body as APIError and shows its message. A null parse result shows nothing,
     * and a parse exception shows the generic error.
     */
    private void showErrorMessage(Response<BaseResult> response) {
        Gson gson = new Gson();
        Type type = new TypeToken<APIError>() {
        }.getType();
        try {
            APIError apiError = gson.fromJson(response.errorBody().charStream(), type);
            if (apiError != null) {
                longToast(apiError.Message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            shortToast(R.string.error);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code with RESULT_OK triggers a profile refresh; every result still
        // reaches the base class.
        if (requestCode == 12345 && resultCode == RESULT_OK) {
            getUpdatedProfile();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds one row per billing entry, then a total row. Amount and variance are summed but only
     * the suggested-amount total is shown; for suggested amounts 1200.00 and 35.50 the total row
     * reads "$ 1235.50". billingDetails and its list must be non-null here.
     */
    private void addItemsToSummaryTable() {
        float totalRent = 0f;
        float totalAmout = 0f;
        float totalVarience = 0f;
        for (BillingSetupSummary summary : billingDetails.billingSetupSummary) {
            addItemsToSummary(summary);
            totalRent += summary.amount;
            totalAmout += summary.suggenstedAmount;
            totalVarience += summary.variance;
        }
        addTotalsToSummary(totalRent, totalAmout, totalVarience);
    }

    /**
     * Inflates a row and its content layout, then fills the title with the description and the
     * content with the suggested amount. Each row is followed by a separator view.
     */
    private void addItemsToSummary(BillingSetupSummary summary) {
        LayoutInflater layoutInflater = getLayoutInflater();
        TableRow tr = (TableRow) layoutInflater.inflate(R.layout.template_table_content_row, summaryTable, false);
        LinearLayout ll = (LinearLayout) layoutInflater.inflate(R.layout.summary_coloumn_content, tr, false);
        for (int i = 0; i < 2; i++) {
            switch (i) {
                case 0:
                    TextView title = (TextView) ll.findViewById(R.id.summary_title);
                    title.setText(summary.description);
                    break;
                case 1:
                    TextView content = (TextView) ll.findViewById(R.id.summary_content);
                    // Locale.ENGLISH keeps a dot as the decimal separator whatever the device
                    // locale, so 1234.5 is shown as "$ 1234.50".
                    content.setText(String.format(Locale.ENGLISH, "$ %.2f", summary.suggenstedAmount));
                    break;
            }
        }
        tr.addView(ll);
        summaryTable.addView(tr);

        View horView = layoutInflater.inflate(R.layout.simple_horizontal_view, summaryTable, false);
        summaryTable.addView(horView);
    }

    /**
     * Builds the closing row in the same layout as the entry rows, with the fixed total label in
     * bold and the suggested-amount sum as its value.
     */
    private void addTotalsToSummary(float totalRent, float totalAmout, float totalVarience) {
        LayoutInflater layoutInflater = getLayoutInflater();
        TableRow tr = (TableRow) layoutInflater.inflate(R.layout.template_table_content_row, summaryTable, false);
        LinearLayout ll = (LinearLayout) layoutInflater.inflate(R.layout.summary_coloumn_content, tr, false);
        for (int i = 0; i < 2; i++) {
            switch (i) {
                case 0:
                    TextView title = (TextView) ll.findViewById(R.id.summary_title);
                    title.setText(R.string.total);
                    break;
                case 1:
                    TextView content = (TextView) ll.findViewById(R.id.summary_content);
                    content.setText(String.format(Locale.ENGLISH, "$ %.2f", totalAmout));
                    break;
            }
            TextView summaryTitle = (TextView) ll.findViewById(R.id.summary_title);
            summaryTitle.setTypeface(null, Typeface.BOLD);
        }
        tr.addView(ll);
        summaryTable.addView(tr);

        View horView = layoutInflater.inflate(R.layout.simple_horizontal_view, summaryTable, false);
        summaryTable.addView(horView);
    }

    /**
     * Opens the picker on today's date, limited to the range from one day after the renewal start
     * up to the first day of the month after that day. For a renewal start of 15 March the range
     * is 16 March to 1 April; for 31 January it is 1 February to 1 March.
     */
    private void showDatePicker() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dpd;
        dpd = new DatePickerDialog(RenewYieldstarActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                // Clearing to epoch first zeroes the milliseconds, which the six-argument set
                // below leaves untouched, so the picked date is exactly local midnight.
                cal.setTimeInMillis(0);
                cal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                selectedLeaseStartDate = cal.getTime();
                ((TextView) findViewById(R.id.lease_start_date)).setText(
                        Utils.getDateFromMilis(selectedLeaseStartDate.getTime()));
            }
        }, year, month, day);
        Date cDate = Utils.getDate(profile.renewalStartDate);
        Calendar fromDate = Calendar.getInstance();
        fromDate.setTime(cDate);
        // DAY_OF_YEAR rolls over month and year ends, so the last day of December moves to 1
        // January.
        fromDate.add(Calendar.DAY_OF_YEAR, 1);
        Date nDate = fromDate.getTime();
        long minDate = nDate.getTime();
        dpd.getDatePicker().setMinDate(minDate);
        fromDate.add(Calendar.MONTH, 1);
        // Read from the calendar holding today; for a Gregorian calendar this is 1, which pulls
        // the bound back to the start of that month.
        int min = c.getActualMinimum(Calendar.DAY_OF_MONTH);
        fromDate.set(Calendar.DAY_OF_MONTH, min);
        Date eDate = fromDate.getTime();
        long maxDate = eDate.getTime();
        dpd.getDatePicker().setMaxDate(maxDate);
        dpd.show();
    }

    /**
     * Shows the profile's current renewal start and end dates; it does nothing when no profile is
     * loaded.
     */
    private void updateUIWithProrates() {
        if (profile != null) {
            ((TextView) findViewById(R.id.lease_start_date)).setText(Utils.getDateFromTicks(profile.renewalStartDate, true));
            ((TextView) findViewById(R.id.lease_end_date)).setText(Utils.getDateFromTicks(profile.renewalEndDate, true));
        }
    }

    /**
     * Converts a tick value to a Date, adds one calendar day and converts back to ticks, so month
     * and year ends roll over correctly.
     */
    private long getNextDate(long startDate) {
        Date date = Utils.getDate(startDate);
        Calendar start = Calendar.getInstance();
        start.setTime(date);
        start.add(Calendar.DAY_OF_YEAR, 1);
        return Utils.getTicksFromMilli(start.getTime().getTime());
    }

}
