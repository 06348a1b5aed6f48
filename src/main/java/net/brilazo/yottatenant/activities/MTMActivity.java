/*
 * Shows a month-to-month lease summary and lets the tenant request that switch. onCreate reads the
 * profile held by the application, fills the header texts, then loads billing lines from one of
 * two endpoints chosen by profile.isYieldstarEnabled; a successful load fills summaryTable with
 * one row per line plus a bold total row. A Renew button, hidden when the lease is already pending
 * or month-to-month, needs the agree box checked and a confirmation before the create call picked
 * by the same flag. Success posts UpdateProfileEvent and closes the screen. Each request sends the
 * stored TOKEN as a bearer header and shares the pd progress dialog.
 */
package net.brilazo.yottatenant.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.BaseResult;
import net.brilazo.yottatenant.api.result.MTMDetailsResult;
import net.brilazo.yottatenant.enums.ProfileStatusType;
import net.brilazo.yottatenant.events.UpdateProfileEvent;
import net.brilazo.yottatenant.model.APIError;
import net.brilazo.yottatenant.model.MTMSummary;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.renewal.BillingSetupSummary;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MTMActivity extends AppCompactBaseActivity implements View.OnClickListener {


    private TableLayout summaryTable;
    private CheckBox agree;
    private Profile profile;
    /**
     * Set only by a successful load; renewMTMYieldStar() reads its first entry, so it is null
     * while the load is pending or after it failed.
     */
    private MTMSummary summary;
    /**
     * Reused by all three requests; cancelProgress() dismisses whichever dialog was shown last.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar supportActionBar = getSupportActionBar();
         if (supportActionBar!=null)
         {
             supportActionBar.setDisplayHomeAsUpEnabled(true);
         }

        // The profile and its mTMData must be non-null here, since their fields are read directly
        // below.
        profile = ((YottaApplication) getApplication()).getProfile();
        summaryTable = findViewById(R.id.summary_table_layout);
        agree = findViewById(R.id.agree_mtm);

        TextView header = findViewById(R.id.mtm_renew_title);
        header.setText(profile.monthlyLabelText);
        TextView unitDetails = findViewById(R.id.unit_details);
        unitDetails.setText(profile.mTMData.unitDetails);
        TextView startDate = findViewById(R.id.mtm_start_date);
        startDate.setText(profile.mTMData.mTMStartDate);

        // leaseStatusId is parsed from a string, so a non-numeric value throws
        // NumberFormatException. For a pending or current month-to-month lease the button gets no
        // listener and is hidden with the agree box, so showRenewAlert() can't be reached.
        if (Integer.parseInt(profile.leaseStatusId) == ProfileStatusType.PENDING_MTM || Integer.parseInt(profile.leaseStatusId) == ProfileStatusType.MTM) {
            findViewById(R.id.renew_mtm).setVisibility(View.GONE);
            agree.setVisibility(View.GONE);
        } else {
            findViewById(R.id.renew_mtm).setOnClickListener(this);
        }

        // The same flag later picks the create endpoint in showRenewAlert(), so a lease always
        // renews through the endpoint family it loaded from.
        if (profile.isYieldstarEnabled) {
            getMTMBillingFromYieldStar();
        } else {
            getMTMBillingDetails();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home)
        {
            // The up arrow closes the screen; the super call still runs for every item.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds one row per line, then the total row; totalAmount sums suggenstedAmount, e.g. lines of
     * 1200.00 and 35.50 give a total of $ 1235.50. An empty list still adds a Total row of $ 0.00.
     */
    private void addItemsToSummaryTable(List<BillingSetupSummary> summaryList) {
        float totalAmount = 0;
        for (BillingSetupSummary summary : summaryList) {
            addItemsToSummary(summary);
            totalAmount += summary.suggenstedAmount;
        }
        addTotalsToSummary(totalAmount);
    }

    /**
     * On success the table is filled; an error body is parsed as APIError and its Message shown.
     * With no network the toast is shown and the screen closes, since nothing can load.
     */
    private void getMTMBillingDetails() {
        if (Utils.isConnectedToNetwork(this)) {
            pd = ProgressDialog.show(this, null, getString(R.string.loading));
            String authorization = String.format("bearer %s", PrefManager.getString(this, "TOKEN", ""));
            APIUtils.getAPIService().getMTMBillingDetails(authorization, profile.leaseId).enqueue(new Callback<MTMDetailsResult>() {
                @Override
                public void onResponse(Call<MTMDetailsResult> call, Response<MTMDetailsResult> response) {
                    cancelProgress();
                    if (response.isSuccessful() && response.body() != null) {
                        summary = response.body().data;
                        addItemsToSummaryTable(summary.billingSetupSummary);
                    } else if (response.errorBody() != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<APIError>() {
                        }.getType();
                        try {
                            // A parse exception becomes a generic error toast; an empty body gives
                            // null and no toast at all.
                            APIError errorResponse = gson.fromJson(response.errorBody().charStream(), type);
                            if (errorResponse != null) {
                                longToast(errorResponse.Message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            shortToast(R.string.error);
                        }

                    }
                }

                @Override
                public void onFailure(Call<MTMDetailsResult> call, Throwable t) {
                    cancelProgress();
                }
            });
        } else {
            Toast.makeText(this, R.string.no_internet_connection_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Differs from getMTMBillingDetails() in the endpoint and in checking result.successful: a
     * successful HTTP reply with successful false shows result.message and closes the screen.
     */
    private void getMTMBillingFromYieldStar() {
        if (Utils.isConnectedToNetwork(this)) {
            pd = ProgressDialog.show(this, null, getString(R.string.loading));
            String authorization = String.format("bearer %s", PrefManager.getString(this, "TOKEN", ""));
            APIUtils.getAPIService().getMTMforYieldStar(authorization, profile.leaseId).enqueue(new Callback<MTMDetailsResult>() {
                @Override
                public void onResponse(Call<MTMDetailsResult> call, Response<MTMDetailsResult> response) {
                    cancelProgress();
                    if (response.isSuccessful() && response.body() != null) {
                        MTMDetailsResult result = response.body();
                        if (result.successful) {
                            summary = response.body().data;
                            addItemsToSummaryTable(summary.billingSetupSummary);
                        } else {
                            shortToast(result.message);
                            finish();
                        }
                    } else if (response.errorBody() != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<APIError>() {
                        }.getType();
                        try {
                            APIError errorResponse = gson.fromJson(response.errorBody().charStream(), type);
                            if (errorResponse != null) {
                                longToast(errorResponse.Message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            shortToast(R.string.error);
                        }

                    }
                }

                @Override
                public void onFailure(Call<MTMDetailsResult> call, Throwable t) {
                    cancelProgress();
                }
            });
        } else {
            Toast.makeText(this, R.string.no_internet_connection_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }


    private void addItemsToSummary(BillingSetupSummary summary) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with summaryTable as parent but not attached, so the row gets the table's
        // layout params while addView below attaches it.
        TableRow row = (TableRow) inflater.inflate(R.layout.template_table_content_row, summaryTable, false);
        LinearLayout summaryLayout = (LinearLayout) inflater.inflate(R.layout.summary_coloumn_content, row, false);
        // Pass 0 sets the description and pass 1 the amount in the same inflated cell.
        for (int i = 0; i < 2; i++) {
            switch (i) {
                case 0: {
                    ((TextView) summaryLayout.findViewById(R.id.summary_title)).setText(summary.description);
                    break;
                }

                case 1: {
                    ((TextView) summaryLayout.findViewById(R.id.summary_content)).setText(String.format(Locale.ENGLISH, "$ %.2f", summary.suggenstedAmount));
                    break;
                }
            }
        }

        row.addView(summaryLayout);
        summaryTable.addView(row);
        // Each row is followed by a separator view, so the table alternates row and separator.
        View view = inflater.inflate(R.layout.simple_horizontal_view, summaryTable, false);
        summaryTable.addView(view);
    }

    /**
     * Builds the closing row from the same layouts as addItemsToSummary(), with the total string
     * as title in bold and the summed amount formatted to two decimals.
     */
    private void addTotalsToSummary(float totalAmount) {
        LayoutInflater inflater = getLayoutInflater();
        TableRow row = (TableRow) inflater.inflate(R.layout.template_table_content_row, summaryTable, false);
        LinearLayout summaryLayout = (LinearLayout) inflater.inflate(R.layout.summary_coloumn_content, row, false);
        for (int i = 0; i < 2; i++) {
            switch (i) {
                case 0: {
                    ((TextView) summaryLayout.findViewById(R.id.summary_title)).setText(R.string.total);
                    break;
                }

                case 1: {
                    ((TextView) summaryLayout.findViewById(R.id.summary_content)).setText(String.format(Locale.ENGLISH, "$ %.2f", totalAmount));
                    break;
                }
            }
            ((TextView) summaryLayout.findViewById(R.id.summary_title)).setTypeface(null,Typeface.BOLD);

        }

        row.addView(summaryLayout);
        summaryTable.addView(row);
        View view = inflater.inflate(R.layout.simple_horizontal_view, summaryTable, false);
        summaryTable.addView(view);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.renew_mtm) {
            showRenewAlert();
        }
    }

    /**
     * Any successful HTTP reply counts as success without reading the body; the lease id and the
     * fixed value 7 are sent. Without network only a toast is shown and the screen stays open,
     * unlike the loads.
     */
    private void startMTMRenewal() {
        if (Utils.isConnectedToNetwork(this)) {
            pd = ProgressDialog.show(this, getString(R.string.mtm_renew), getString(R.string.mtm_renewing));
            String authorization = String.format("bearer %s", PrefManager.getString(this, "TOKEN", ""));
            APIUtils.getAPIService().createMTMLease(authorization, profile.leaseId, 7).enqueue(new Callback<BaseResult>() {
                @Override
                public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                    cancelProgress();
                    if (response.isSuccessful() ) {
                        mtmCreated();
                    } else if (response.errorBody() != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<APIError>() {
                        }.getType();
                        try {
                            APIError errorResponse = gson.fromJson(response.errorBody().charStream(), type);
                            if (errorResponse != null) {
                                longToast(errorResponse.Message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            shortToast(R.string.error);
                        }

                    }
                }

                @Override
                public void onFailure(Call<BaseResult> call, Throwable t) {
                    cancelProgress();
                }
            });
        } else {
            Toast.makeText(this, R.string.no_internet_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void mtmCreated() {
        longToast(R.string.mtm_successful);

        // Subscribers receive an empty UpdateProfileEvent before this screen finishes.
        EventBus.getDefault().post(new UpdateProfileEvent());
        finish();
    }

    private void renewMTMYieldStar() {
        // Without a loaded summary entry there is no amount to renew at.
        if (summary == null || summary.billingSetupSummary.isEmpty()) {
            shortToast(R.string.error);
        } else if (Utils.isConnectedToNetwork(this)) {
            // The first entry of the loaded summary supplies both amount and suggenstedAmount for
            // the renewal.
            BillingSetupSummary billingSetupSummary = summary.billingSetupSummary.get(0);
            pd = ProgressDialog.show(this, getString(R.string.mtm_renew), getString(R.string.mtm_renewing));
            String authorization = String.format("bearer %s", PrefManager.getString(this, "TOKEN", ""));
            // Sends the lease id, both amounts from that entry and the fixed value 7; replies are
            // handled as in startMTMRenewal().
            APIUtils.getAPIService().createMTMforYieldStar(authorization, profile.leaseId, billingSetupSummary.amount, billingSetupSummary.suggenstedAmount, 7).enqueue(new Callback<BaseResult>() {
                @Override
                public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                    cancelProgress();
                    if (response.isSuccessful() ) {

                        mtmCreated();
                    } else if (response.errorBody() != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<APIError>() {
                        }.getType();
                        try {
                            APIError errorResponse = gson.fromJson(response.errorBody().charStream(), type);
                            if (errorResponse != null) {
                                longToast(errorResponse.Message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            shortToast(R.string.error);
                        }

                    }
                }

                @Override
                public void onFailure(Call<BaseResult> call, Throwable t) {
                    cancelProgress();
                }
            });

        } else {
            Toast.makeText(this, R.string.no_internet_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void cancelProgress() {
        if (pd != null) {
            pd.cancel();
        }
    }

    @Override
    protected int getLayoutResource() {
        // super.onCreate runs before the findViewById calls in onCreate, which expect this layout
        // to hold the summary table, the agree box and the header texts.
        return R.layout.fragment_mtm_renewal;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }


    /**
     * The agree box must be checked before any confirmation is shown; OK dismisses the dialog and
     * dispatches on isYieldstarEnabled, while Cancel only dismisses.
     */
    private void showRenewAlert() {
        if (agree.isChecked()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.mtm_renew);
            alertDialog.setMessage(R.string.renew_message);
            alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    if (profile.isYieldstarEnabled) {
                        renewMTMYieldStar();
                    } else {
                        startMTMRenewal();
                    }
                }
            });
            alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            alertDialog.show();
        } else {
            Toast.makeText(this, R.string.agree_not_mtm, Toast.LENGTH_SHORT).show();
        }
    }
}
