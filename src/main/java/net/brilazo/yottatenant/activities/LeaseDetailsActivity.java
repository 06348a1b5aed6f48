/*
 * Shows a tenant's lease renewal, with its start date, term and end date taken either from a lease
 * picked on the renewal calendar (held by the application) or from the profile's stored renewal,
 * and then fetches a billing estimate that it lays out as a summary table with a total and the
 * late fee terms. onCreate fills the dates and calls getLeaseBillingDetails, whose reply drives
 * updateUI, then updateLateFeeDetails, then updateDetailButtons. The options menu offers cancel
 * and update when the profile allows changing its renewal, or create when the status is not
 * pending renewal. Create and update send a CreateLeaseModel, and on success getUpdatedProfile
 * reloads, stores and broadcasts the profile before moving on to e-signing or closing. The
 * profile, the selected DayDetails, the show-cancel flag and the progress dialog are shared
 * between the menu handlers and the network callbacks.
 */
package net.brilazo.yottatenant.activities;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.BaseResult;
import net.brilazo.yottatenant.api.result.BillingSetupDetailsResult;
import net.brilazo.yottatenant.api.result.LeaseRenewResult;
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
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the view click listener so the calendar and e-sign buttons both route through onClick
 * once updateDetailButtons has attached them.
 */
public class LeaseDetailsActivity extends AppCompactBaseActivity implements View.OnClickListener {

    public static final String CANCEL_LEASE = "cancel_lease";
    /**
     * Request code that onActivityResult compares against, so that a successful signing result
     * reloads the profile.
     */
    private final int LEASE_SIGN_REQUEST = 12345;
    /**
     * Holds the progress dialog of the most recent request; each request replaces it, and
     * cancelProgress dismisses whichever one it holds at that moment.
     */
    private ProgressDialog pd;

    private Profile profile;
    private TableLayout summaryTable;
    /**
     * Set from the billing estimate reply and null until then; addItemsToSummaryTable reads it, so
     * the table can only be built after that reply arrives.
     */
    private BillingDetails billingDetails;
    /**
     * Lease end date, term and rent chosen on the calendar. Null means no new choice, so the
     * profile's stored renewal is shown and update and create refuse to proceed.
     */
    private DayDetails dayDetails;
    /**
     * Becomes true after a successful create or update, so the home button reports RESULT_OK to
     * the caller.
     */
    private boolean leaseUpdated;

    /**
     * Copied from profile.allowUpdateORCancelRenewal and refreshed after a profile reload; it
     * picks cancel and update versus create in the menu and gates the e-sign button.
     */
    private boolean showCancelLeaseFlow;
    /**
     * Start date in ticks from the LEASE_START extra; only month-to-month leases use it, in the
     * displayed dates and in createLease.
     */
    private long selectedLeaseStartDate;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_lease_details;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.lease_renewal);
        }

        // The extra defaults to 0 when the caller passes none.
        selectedLeaseStartDate = getIntent().getLongExtra("LEASE_START", 0);

        profile = getApp().getProfile();
        showCancelLeaseFlow = profile.allowUpdateORCancelRenewal;

        dayDetails = getApp().getSelectedLease();
        summaryTable = (TableLayout) findViewById(R.id.summary_table_layout);

        // The first branch shows the profile's renewal as stored and ignores the month-to-month
        // start. The other two branches call updateLeaseDetails, which checks dayDetails itself,
        // so a selected lease supplies the term and end date there. Every branch then requests the
        // billing estimate.
        if (showCancelLeaseFlow && dayDetails == null) {
            updateUIWithProrates();
            getLeaseBillingDetails();
        } else if (!showCancelLeaseFlow && dayDetails == null) {
            updateLeaseDetails();
            getLeaseBillingDetails();
        } else {
            updateLeaseDetails();
            getLeaseBillingDetails();
        }
    }

    /**
     * leaseStatusId must be a numeric string, or parseInt throws. The calendar button is hidden
     * only while a renewal is pending and cannot be changed; in every other case it is shown and
     * wired to onClick.
     */
    private void updateDetailButtons() {
        if (Integer.parseInt(profile.leaseStatusId) == ProfileStatusType.PENDING_RENEWAL && !profile.allowUpdateORCancelRenewal)
            findViewById(R.id.show_calendar).setVisibility(View.INVISIBLE);
        else {
            findViewById(R.id.show_calendar).setVisibility(View.VISIBLE);
            findViewById(R.id.show_calendar).setOnClickListener(this);
        }

        // The e-sign button needs all four conditions: a changeable renewal, showEsign,
        // isEsignAllowed, and the tenant not having agreed to sign at the leasing office. It is
        // only ever made visible here and never hidden, so its starting visibility comes from the
        // layout.
        if (showCancelLeaseFlow && profile.showEsign
                && profile.isEsignAllowed && !profile.isAgreedtoSignatLeasingOffice) {
            findViewById(R.id.showEsign).setVisibility(View.VISIBLE);
            findViewById(R.id.showEsign).setOnClickListener(this);
        }
    }

    /**
     * With a selected lease, the term is formatted from leaseTermInMonths (12 gives "12 Months")
     * and the end date is the picked calendar date. Without one, the term and end date come from
     * the profile's renewal. In both cases month-to-month leases start on the intent's date and
     * all others start on renewalStartDate.
     */
    private void updateLeaseDetails() {
        if (dayDetails != null) {
            if (Integer.parseInt(profile.leaseStatusId) == ProfileStatusType.MTM) {
                ((TextView) findViewById(R.id.lease_start_date)).setText(Utils.getDateFromTicks(selectedLeaseStartDate, true));
            } else {
                ((TextView) findViewById(R.id.lease_start_date)).setText(Utils.getDateFromTicks(profile.renewalStartDate, true));
            }

            ((TextView) findViewById(R.id.lease_term))
                    .setText(String.format(Locale.ENGLISH, "%d Months", dayDetails.leaseTermInMonths));

            ((TextView) findViewById(R.id.lease_end_date)).setText(Utils.getDateFromTicks(dayDetails.calendarDate, true));
        } else {
            if (Integer.parseInt(profile.leaseStatusId) == ProfileStatusType.MTM) {
                ((TextView) findViewById(R.id.lease_start_date)).setText(Utils.getDateFromTicks(selectedLeaseStartDate, true));
            } else {
                ((TextView) findViewById(R.id.lease_start_date)).setText(Utils.getDateFromTicks(profile.renewalStartDate, true));
            }

            ((TextView) findViewById(R.id.lease_term))
                    .setText(String.format(Locale.ENGLISH, "%s", profile.renewalLeaseTerm));

            ((TextView) findViewById(R.id.lease_end_date)).setText(Utils.getDateFromTicks(profile.renewalEndDate, true));
        }
    }

    /**
     * Does nothing when there is no profile; renewalLeaseTerm is printed exactly as stored through
     * %s.
     */
    private void updateUIWithProrates() {
        if (profile != null) {
            ((TextView) findViewById(R.id.lease_start_date))
                    .setText(Utils.getDateFromTicks(profile.renewalStartDate, true));

            ((TextView) findViewById(R.id.lease_term))
                    .setText(String.format(Locale.ENGLISH, "%s", profile.renewalLeaseTerm));

            ((TextView) findViewById(R.id.lease_end_date)).setText(Utils.getDateFromTicks(profile.renewalEndDate, true));
        }
    }

    /**
     * Fills the late fee section from the billing reply. The first and second fee-day strings are
     * HTML and are rendered as styled text.
     */
    private void updateLateFeeDetails(LateFeeData data) {
        ((TextView) findViewById(R.id.daily_late_fee)).setText(data.dailyLateFee);

        // The fromHtml overload with a mode flag exists from API 24 (N); older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView) findViewById(R.id.initial_monthly_late)).setText(Html.fromHtml(data.initialLateFeeDay, Html.FROM_HTML_MODE_LEGACY));
        } else {
            ((TextView) findViewById(R.id.initial_monthly_late)).setText(Html.fromHtml(data.initialLateFeeDay));
        }

        ((TextView) findViewById(R.id.initial_late_fee)).setText(data.initialLateFee);

        // The second fee containers are only switched on here and never off, so a later call with
        // the flags false would leave them showing.
        if (data.showSecondLateFeeDay) {
            findViewById(R.id.second_latefeeday_container).setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ((TextView) findViewById(R.id.second_late_fee_day)).setText(Html.fromHtml(data.secondLateFeeDay, Html.FROM_HTML_MODE_LEGACY));
            } else {
                ((TextView) findViewById(R.id.second_late_fee_day)).setText(Html.fromHtml(data.secondLateFeeDay));
            }
        }

        if (data.showSecondLateFee) {
            findViewById(R.id.second_latefee_container).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.second_late_fee)).setText(data.secondLateFee);
        }

        // The calendar and e-sign buttons get their click listeners only after a billing reply
        // arrives or the request fails, so before that these calls do not attach them.
        updateDetailButtons();
    }

    /**
     * Sends the lease id, a rent figure and an isHistorical flag. Offline, it does nothing and
     * shows no message, and the buttons stay unwired.
     */
    private void getLeaseBillingDetails() {
        if (Utils.isConnectedToNetwork(this)) {
            double rentAmount = 0;
            boolean isHistorical = false;

            // Use the newly selected lease's rent unless it matches the profile's existing renewal
            if (dayDetails != null && profile.renewalEndDate == 0) {
                rentAmount = dayDetails.totalRenewalRent;
                isHistorical = false;
            } else if (dayDetails != null && profile.renewalEndDate > 0
                    && profile.renewalEndDate != dayDetails.calendarDate) {
                rentAmount = dayDetails.totalRenewalRent;
                isHistorical = false;
            } else {
                rentAmount = profile.renewalRent;
                isHistorical = true;
            }

            // The authorization value is the saved TOKEN preference prefixed with "bearer ".
            APIUtils.getAPIService()
                    .getBillingEsitmates(String.format(Locale.ENGLISH, "bearer %s", PrefManager.getString(this, "TOKEN", "")),
                            profile.leaseId, rentAmount, isHistorical).enqueue(new Callback<BillingSetupDetailsResult>() {
                @Override
                public void onResponse(Call<BillingSetupDetailsResult> call, Response<BillingSetupDetailsResult> response) {
                    // An unsuccessful or empty reply is dropped without a message, leaving the
                    // table empty and the buttons unwired.
                    if (response.isSuccessful() && response.body() != null) {
                        BillingSetupDetailsResult result = response.body();
                        billingDetails = result.data;
                        // The table is built before the late fees, and updateLateFeeDetails ends
                        // by wiring the buttons.
                        updateUI();
                        updateLateFeeDetails(billingDetails.lateFeeData);
                    }
                }

                @Override
                public void onFailure(Call<BillingSetupDetailsResult> call, Throwable t) {
                    // After a network failure the buttons are still wired, so the user can reach
                    // the calendar.
                    shortToast(R.string.error);
                    updateDetailButtons();
                }
            });
        }
    }

    /**
     * Rows are appended to summaryTable without clearing it first.
     */
    private void updateUI() {
        addItemsToSummaryTable();
    }

    /**
     * Does nothing before the first dialog exists; otherwise it cancels the dialog last stored in
     * pd.
     */
    private void cancelProgress() {
        if (pd != null)
            pd.cancel();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Prepared again each time the menu is shown, so the items are cleared before inflating.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_leasedetails, menu);
        // When the flag is false and the renewal is pending, neither branch changes the items, so
        // they keep the visibility they have in the menu resource.
        if (showCancelLeaseFlow) {
            menu.findItem(R.id.cancel_lease).setVisible(true);
            menu.findItem(R.id.update_lease).setVisible(true);
            menu.findItem(R.id.create_lease).setVisible(false);
        } else {
            if (Integer.parseInt(profile.leaseStatusId) != ProfileStatusType.PENDING_RENEWAL) {
                menu.findItem(R.id.create_lease).setVisible(true);
                menu.findItem(R.id.cancel_lease).setVisible(false);
                menu.findItem(R.id.update_lease).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button passes RESULT_OK only after a successful create or update in this
        // instance.
        if (item.getItemId() == android.R.id.home) {
            if (leaseUpdated)
                setResult(Activity.RESULT_OK);
            finish();
        } else if (item.getItemId() == R.id.cancel_lease) {
            showCancelLeaseAlert();
        } else if (item.getItemId() == R.id.update_lease) {
            // Update and create both read dayDetails without a check of their own, so they are
            // reached only when a lease has been picked; otherwise the user is asked to choose a
            // date.
            if (dayDetails != null)
                updateLease();
            else
                shortToast(R.string.update_date);
        } else if (item.getItemId() == R.id.create_lease) {
            if (dayDetails != null)
                createLease();
            else
                shortToast(R.string.update_date);
        }

        // Every item, handled or not, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * cancelLease runs only from the positive button; the negative button just closes the dialog.
     */
    private void showCancelLeaseAlert() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.cancel_lease)
                .setMessage(R.string.cancel_lease_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelLease();
                    }

                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Sends the renewal lease id and the same source value 7 that create and update put in
     * leaseSourceId.
     */
    private void cancelLease() {
        // This show overload makes the dialog non-cancelable, so it stays until a callback calls
        // cancelProgress.
        pd = ProgressDialog.show(this, null, getString(R.string.cancel_Lease_request), false);
        APIUtils.getAPIService()
                .cancelLease(String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")),
                        profile.renewalLeaseId, 7).enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                cancelProgress();
                // On success other screens are told through the event bus to refresh their
                // profile, and the caller gets RESULT_OK before this screen closes.
                if (response.isSuccessful()) {
                    shortToast(getString(R.string.cancelled_lease_successfully));
                    EventBus.getDefault().post(new UpdateProfileEvent());
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (response.errorBody() != null) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<APIError>() {
                    }.getType();
                    try {
                        APIError apiError = gson.fromJson(response.errorBody().charStream(), type);
                        if (apiError != null)
                            longToast(apiError.Message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        shortToast(R.string.error);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                cancelProgress();
                shortToast(R.string.error);
            }
        });
    }

    /**
     * Unlike createLease, the start date is always the profile's renewalStartDate, and the
     * existing renewalLeaseId is included. Both ids must be numeric strings, or parseInt throws
     * before any request is sent.
     */
    private void updateLease() {
        if (Utils.isConnectedToNetwork(this)) {
            CreateLeaseModel createLeaseModel = new CreateLeaseModel();
            createLeaseModel.leaseId = Integer.parseInt(profile.leaseId);
            createLeaseModel.renewalLeaseId = Integer.parseInt(profile.renewalLeaseId);
            createLeaseModel.leaseStartDate = profile.renewalStartDate;
            createLeaseModel.leaseEndDate = dayDetails.calendarDate;
            createLeaseModel.leaseTermId = dayDetails.leaseTermId;
            createLeaseModel.renewalRent = dayDetails.totalRenewalRent;
            createLeaseModel.leaseSourceId = 7;

            // The last argument makes the dialog non-cancelable, so the user cannot leave the
            // request running without it.
            pd = ProgressDialog.show(this, "", getString(R.string.renewing_lease), true, false);
            APIUtils.getAPIService().
                    updateLease(String.format(Locale.ENGLISH, "bearer %s", PrefManager.getString(this, "TOKEN", "")),
                            createLeaseModel).enqueue(new Callback<LeaseRenewResult>() {
                @Override
                public void onResponse(Call<LeaseRenewResult> call, Response<LeaseRenewResult> response) {
                    cancelProgress();

                    if (response.isSuccessful() && response.body() != null) {
                        LeaseRenewResult result = response.body();
                        // A 2xx reply can still report failure through successful, and in that
                        // case the server's message is shown.
                        if (result.successful) {
                            // getUpdatedProfile only enqueues its request, so leaseUpdated is set
                            // before the profile reply arrives.
                            getUpdatedProfile();
                            leaseUpdated = true;
                        } else {
                            Toast.makeText(LeaseDetailsActivity.this, result.message, Toast.LENGTH_SHORT).show();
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
        } else shortToast(R.string.no_internet_connection_error);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.showEsign) {
            showEsignScreen();
        } else if (v.getId() == R.id.show_calendar) {
            showCalendarScreen();
        }
    }

    /**
     * Passes the date to preselect: the picked lease end, else the profile's renewal end while a
     * renewal is pending, else -1 for none. Finishing here keeps this screen out of the back stack
     * behind the calendar.
     */
    private void showCalendarScreen() {
        long date = -1;

        if (dayDetails != null)
            date = dayDetails.calendarDate;
        else if (Integer.parseInt(profile.leaseStatusId) == ProfileStatusType.PENDING_RENEWAL)
            date = profile.renewalEndDate;
        else date = -1;

        Intent intent = new Intent(this, LeaseRenewalCalendar.class);
        intent.putExtra(LeaseRenewalCalendar.SELECTED_DATE, date);
        startActivity(intent);
        finish();
    }

    /**
     * Also finishes, so the e-sign screen replaces this one rather than stacking on it.
     */
    private void showEsignScreen() {
        startActivity(new Intent(this, LeaseEsignActivity.class));
        finish();
    }

    /**
     * Month-to-month leases start on the date from the intent, and all others on the profile's
     * renewalStartDate. The end date, term and rent come from the selected lease, and no
     * renewalLeaseId is set.
     */
    private void createLease() {
        if (Utils.isConnectedToNetwork(this)) {
            CreateLeaseModel createLeaseModel = new CreateLeaseModel();
            createLeaseModel.leaseId = Integer.parseInt(profile.leaseId);

            if (Integer.parseInt(profile.leaseStatusId) == ProfileStatusType.MTM) {
                createLeaseModel.leaseStartDate = selectedLeaseStartDate;
            } else
                createLeaseModel.leaseStartDate = profile.renewalStartDate;

            // dayDetails must be non-null here; onOptionsItemSelected checks it before calling.
            createLeaseModel.leaseEndDate = dayDetails.calendarDate;
            createLeaseModel.leaseTermId = dayDetails.leaseTermId;
            createLeaseModel.renewalRent = dayDetails.totalRenewalRent;

            createLeaseModel.leaseSourceId = 7;
            pd = ProgressDialog.show(this, "", getString(R.string.renewing_lease),
                    true, false);

            APIUtils.getAPIService().
                    createLease(String.format(Locale.ENGLISH, "bearer %s",
                            PrefManager.getString(this,
                                    "TOKEN", "")), createLeaseModel).enqueue(new Callback<LeaseRenewResult>() {
                @Override
                public void onResponse(Call<LeaseRenewResult> call, Response<LeaseRenewResult> response) {
                    cancelProgress();

                    // The handling matches updateLease: a refused reply shows its message, and an
                    // error body is shown through APIError.
                    if (response.isSuccessful() && response.body() != null) {
                        LeaseRenewResult result = response.body();
                        if (result.successful) {
                            getUpdatedProfile();
                            leaseUpdated = true;
                        } else {
                            Toast.makeText(LeaseDetailsActivity.this, result.message, Toast.LENGTH_SHORT).show();
                        }
                    } else if (response.errorBody() != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<APIError>() {
                        }.getType();
                        try {
                            APIError apiError = gson.fromJson(response.errorBody().charStream(), type);
                            if (apiError != null)
                                longToast(apiError.Message);
                        } catch (Exception e) {
                            e.printStackTrace();
                            shortToast(R.string.error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<LeaseRenewResult> call, Throwable t) {
                    cancelProgress();
                }
            });
        } else shortToast(R.string.no_internet_connection_error);
    }

    /**
     * Reloads the profile after a lease change or a signing result. The stored copy for the same
     * user is deleted before the fetched one is saved, the application and the event bus receive
     * the new profile, and the flow continues to e-signing when it is allowed or else closes.
     */
    private void getUpdatedProfile() {
        // This dialog replaces pd, so cancelProgress in the callbacks dismisses this one and not
        // the earlier request's.
        pd = ProgressDialog.show(this, null, "Loading Profile", false);
        APIUtils.getAPIService()
                .getUserProfile(String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")))
                .enqueue(new Callback<ProfileResult>() {
                    @Override
                    public void onResponse(Call<ProfileResult> call, Response<ProfileResult> response) {
                        cancelProgress();

                        if (response.isSuccessful() && response.body() != null && response.body().successful) {
                            Profile _profile = response.body().data;
                            // A profile not marked as authenticated is ignored, leaving the screen
                            // open with its loading dialog already dismissed.
                            if (_profile.IsAuthenticatedUser) {
                                ProfileController controller = new ProfileController(LeaseDetailsActivity.this);
                                // For a moment profile holds the stored copy looked up by userId,
                                // used only to delete it; it is replaced by the fetched profile a
                                // few lines below.
                                profile = controller.getProfile(_profile.userId);
                                if (profile != null)
                                    controller.deleteProfile(profile);
                                controller.saveProfile(_profile);
                                getApp().setProfile(_profile);

                                // Kept in step with the new profile, although the activity
                                // finishes in both outcomes below.
                                showCancelLeaseFlow = _profile.allowUpdateORCancelRenewal;

                                profile = _profile;
                                UpdateProfileEvent event = new UpdateProfileEvent();
                                event.profile = _profile;
                                EventBus.getDefault().post(event);

                                if (profile.isEsignAllowed)
                                    showEsignScreen();
                                else
                                    finish();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ProfileResult> call, Throwable t) {
                        cancelProgress();
                    }

                });
    }

    /**
     * Defers to the default behaviour, so unlike the home button it sets no RESULT_OK after a
     * change.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or result code still reaches the superclass without reloading.
        if (requestCode == LEASE_SIGN_REQUEST && resultCode == Activity.RESULT_OK) {
            getUpdatedProfile();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With items of 100.00 and 250.50, this adds two rows and a Total row showing "$ 350.50". The
     * running sum is a float, so many or large amounts can gather rounding before %.2f formats
     * them.
     */
    private void addItemsToSummaryTable() {
        float totals = 0f;
        for (BillingSetupSummary data : billingDetails.billingSetupSummary) {
            addItemsToSummary(data);
            totals += data.suggenstedAmount;
        }
        addTotalsToSummary(totals);
    }

    /**
     * Each entry becomes a row holding its description and its amount formatted as "$ %.2f",
     * followed by a divider view in the table.
     */
    private void addItemsToSummary(BillingSetupSummary data) {
        LayoutInflater inflater = getLayoutInflater();
        TableRow tableRow = (TableRow) inflater.inflate(R.layout.template_table_content_row, summaryTable, false);
        LinearLayout summaryContent = (LinearLayout) inflater.inflate(R.layout.summary_coloumn_content, tableRow, false);

        // The two passes fill the title and then the amount; each pass targets its own view, so
        // their order does not matter.
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                ((TextView) summaryContent.findViewById(R.id.summary_title)).setText(data.description);
            } else if (i == 1) {
                ((TextView) summaryContent.findViewById(R.id.summary_content)).setText(String.format(Locale.ENGLISH, "$ %.2f", data.suggenstedAmount));
            }
        }

        tableRow.addView(summaryContent);

        summaryTable.addView(tableRow);

        View view = inflater.inflate(R.layout.simple_horizontal_view, summaryTable, false);
        summaryTable.addView(view);
    }

    /**
     * Uses the same row layout as the items but is titled with the total string, and closes the
     * table with its own divider.
     */
    private void addTotalsToSummary(float totals) {
        LayoutInflater inflater = getLayoutInflater();
        TableRow tableRow = (TableRow) inflater.inflate(R.layout.template_table_content_row, summaryTable, false);
        LinearLayout summaryContent = (LinearLayout) inflater.inflate(R.layout.summary_coloumn_content, tableRow, false);
        // The title is set to bold on both passes, which only repeats the same typeface.
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                ((TextView) summaryContent.findViewById(R.id.summary_title)).setText(R.string.total);
            } else if (i == 1) {
                ((TextView) summaryContent.findViewById(R.id.summary_content)).setText(String.format(Locale.ENGLISH, "$ %.2f", totals));
            }
            ((TextView) summaryContent.findViewById(R.id.summary_title)).setTypeface(null, Typeface.BOLD);
        }
        tableRow.addView(summaryContent);
        summaryTable.addView(tableRow);
        View view = inflater.inflate(R.layout.simple_horizontal_view, summaryTable, false);
        summaryTable.addView(view);
    }
}
