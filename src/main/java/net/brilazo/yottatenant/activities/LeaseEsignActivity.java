/*
 * Shows the e-sign state of the profile's renewal lease and lets the resident ask for a signature,
 * either digitally or at the leasing office. onCreate fetches the signer details. The response is
 * stored in details, drives which buttons are visible, and fills one table row per signer. Tapping
 * the request button opens EsignOptionsFragment, which calls back esignDigitally or
 * esignAtLeasing. Each of these sets leaseFlow before its request, and closeEsign reads it. The
 * request button gets its click listener only after details is loaded, so showEsignOptions always
 * finds details set.
 */
package net.brilazo.yottatenant.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.BaseResult;
import net.brilazo.yottatenant.api.result.ESignDetailsResult;
import net.brilazo.yottatenant.enums.LeaseSignStatusType;
import net.brilazo.yottatenant.events.UpdateProfileEvent;
import net.brilazo.yottatenant.fragments.EsignOptionsFragment;
import net.brilazo.yottatenant.model.APIError;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.renewal.ESignDetails;
import net.brilazo.yottatenant.model.renewal.LeaseSigner;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LeaseEsignActivity extends AppCompactBaseActivity implements View.OnClickListener, EsignOptionsFragment.EsignSelectionListener {

    private TableLayout table;
    private ProgressDialog pd;
    private Profile profile;
    /**
     * Null until a load returns non-null data. It is read by showEsignOptions for the two option
     * flags.
     */
    private ESignDetails details;

    /**
     * 0 until an option is chosen, 1 for the digital request and 2 for the office request. Only 2
     * makes closeEsign show the office toast.
     */
    private int leaseFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.lease_signer_details);
        }

        // The profile must be read before getResidentDetails, because its renewalLeaseId is sent
        // with the request.
        profile = getApp().getProfile();
        table = findViewById(R.id.residents_table_layout);
        getResidentDetails();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_esign_residents;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds one TableRow with five cells in fixed order: name, email, phone, status and signed
     * date. A separator column goes at the row's end, and a horizontal divider view is added to
     * the table after the row. Rows are only appended; nothing here clears earlier rows.
     */
    private void addItemsToTable(LeaseSigner esign) {
        LayoutInflater inflater = getLayoutInflater();
        TableRow tr = (TableRow)
                inflater.inflate(R.layout.template_table_content_row, table, false);

        LinearLayout llChild;
        TextView tvChild;
        String data;
        for (int i = 0; i < 5; i++) {
            llChild = (LinearLayout) inflater.inflate(R.layout.template_coloumn_content, tr, false);
            switch (i) {
                case 0:
                    tvChild = llChild.findViewById(R.id.wo_coloumn_content);
                    data = esign.signerName;
                    tvChild.setText(data);
                    break;
                case 1:
                    tvChild = llChild.findViewById(R.id.wo_coloumn_content);
                    data = esign.email;
                    tvChild.setText(data);
                    break;
                case 2:
                    tvChild = llChild.findViewById(R.id.wo_coloumn_content);
                    data = esign.phone;
                    tvChild.setText(data);
                    break;
                case 3:
                    // The status text and colour are used only for a positive status id. For
                    // example, leaseSignStatusId 0 shows "--" with the default colours.
                    if(esign.leaseSignStatusId > 0) {
                        tvChild = llChild.findViewById(R.id.wo_coloumn_content);
                        data = esign.leaseSignStatus;
                        tvChild.setText(data);

                        //Update color
                        updateLeaseColor(llChild, esign.leaseSignStatusId);
                    } else {
                        tvChild = llChild.findViewById(R.id.wo_coloumn_content);
                        data = "--";
                        tvChild.setText(data);
                    }
                    break;
                case 4:
                    // The date needs both a positive status and a positive tick value. For
                    // example, a signed status with leaseSignedDate 0 still shows "--".
                    if(esign.leaseSignStatusId > 0 && esign.leaseSignedDate > 0) {
                        tvChild = llChild.findViewById(R.id.wo_coloumn_content);
                        data = Utils.getDateFromTicks(esign.leaseSignedDate);
                        tvChild.setText(data);
                    } else {
                        tvChild = llChild.findViewById(R.id.wo_coloumn_content);
                        data = "--";
                        tvChild.setText(data);
                    }
                    break;
            }
            tr.addView(llChild);
        }
        View verticalSpace = inflater.inflate(R.layout.coloumn_separator, tr, false);
        tr.addView(verticalSpace);
        table.addView(tr);

        //Adding a divider between rows
        View rowSeparator = inflater.inflate(R.layout.simple_horizontal_view, table, false);
        table.addView(rowSeparator);

    }

    /**
     * Colours the status cell by status id. INITIATED and PENDING share one background, and
     * EXECUTED and SIGNED share another. Every matched case sets white text. Any other id leaves
     * the inflated colours untouched.
     */
    private void updateLeaseColor(LinearLayout llChild, int leaseStatus) {
        switch (leaseStatus) {
            case LeaseSignStatusType.INITIATED:
            case LeaseSignStatusType.PENDING:
                llChild.setBackgroundColor(ContextCompat.getColor(this, R.color.BurlyWood));
                TextView text = llChild.findViewById(R.id.wo_coloumn_content);
                text.setTextColor(ContextCompat.getColor(this, R.color.white));
                break;
            case LeaseSignStatusType.EXECUTED:
                llChild.setBackgroundColor(ContextCompat.getColor(this, R.color.open));
                TextView text1 = llChild.findViewById(R.id.wo_coloumn_content);
                text1.setTextColor(ContextCompat.getColor(this, R.color.white));
                break;
            case LeaseSignStatusType.SIGNED:
                llChild.setBackgroundColor(ContextCompat.getColor(this, R.color.open));
                TextView text2 = llChild.findViewById(R.id.wo_coloumn_content);
                text2.setTextColor(ContextCompat.getColor(this, R.color.white));
                break;
            case LeaseSignStatusType.CANCELLED:
                llChild.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
                TextView text3 = llChild.findViewById(R.id.wo_coloumn_content);
                text3.setTextColor(ContextCompat.getColor(this, R.color.white));
                break;
        }
    }

    /**
     * A null signer list adds no rows, and the table keeps whatever it already holds.
     */
    private void addItemsToDetailsTable(ESignDetails details) {
        if(details.leaseSignerDetails != null) {
            for(LeaseSigner esign : details.leaseSignerDetails) {
                addItemsToTable(esign);
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog and sends the stored token as a bearer header. A
     * missing token becomes an empty string after "bearer ". Non-2xx responses and network
     * failures only dismiss the dialog, so the screen stays empty.
     */
    private void getResidentDetails() {
        pd = ProgressDialog.show(this, null, getString(R.string
                .loading), false);
        APIUtils.getAPIService().getEsignResidents(
                String.format("bearer %s",
                        PrefManager.getString(this, "TOKEN", "")), profile.renewalLeaseId).enqueue(new Callback<ESignDetailsResult>() {
            @Override
            public void onResponse(Call<ESignDetailsResult> call, Response<ESignDetailsResult> response) {
                cancelProgress();
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        ESignDetailsResult result = response.body();
                        // Data is rendered whenever present, even when successful is false. In
                        // that case the alert below is shown over the filled table.
                        if(result.data != null) {
                            details = result.data;
                            updateLeaseSignUI(details);
                        }
                        if(!result.successful) {
                            showAlert(result.message);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ESignDetailsResult> call, Throwable t) {
                cancelProgress();
            }
        });
    }

    private void showAlert(String message) {
        AlertDialog.Builder mb = new AlertDialog.Builder(this);
        mb.setTitle(R.string.show_esign);
        mb.setMessage(message);
        mb.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        mb.show();
    }

    /**
     * Posts UpdateProfileEvent before finishing, so subscribers can refresh the profile, whose
     * flags decide whether the request button shows next time.
     */
    private void closeEsign() {
        if(leaseFlow == 2) {
            longToast(R.string.lease_sign_office);
        }
        EventBus.getDefault().post(new UpdateProfileEvent());
        finish();
    }

    /**
     * The request button is visible and clickable only when showLeaseSignFlow allows it. In that
     * case the online_esign view appears only when showRequestEsign is false. Otherwise the button
     * is INVISIBLE rather than GONE, so it keeps its layout space. The lease-details button is
     * shown after every load that returns data.
     */
    private void updateLeaseSignUI(ESignDetails details) {
        if(showLeaseSignFlow(details)) {
            findViewById(R.id.request_esign).setVisibility(View.VISIBLE);
            findViewById(R.id.request_esign).setOnClickListener(this);
            if(!details.showRequestEsign) {
                findViewById(R.id.online_esign).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.online_esign).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.request_esign).setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.show_lease_details).setVisibility(View.VISIBLE);
        findViewById(R.id.show_lease_details).setOnClickListener(this);

        addItemsToDetailsTable(details);
    }

    /**
     * True when the server offers at least one option and the profile has not yet requested e-sign
     * or agreed to sign at the office. For example, showRequestEsign true with isEsignRequested
     * true gives false.
     */
    private boolean showLeaseSignFlow(ESignDetails details) {
        return (details.showRequestEsign || details.showSignAtLeasingOffice) && !profile.isEsignRequested && !profile.isAgreedtoSignatLeasingOffice;
    }

    /**
     * pd is replaced by each request, so this cancels only the most recently shown dialog.
     */
    private void cancelProgress() {
        if (pd != null) {
            pd.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.request_esign) {
            showEsignOptions();
        } else if(view.getId() == R.id.show_lease_details) {
            showLeaseDetails();
        }
    }

    /**
     * The selected lease is cleared before either screen starts. isYieldstarEnabled picks the
     * screen, and this activity then finishes in both cases.
     */
    private void showLeaseDetails() {
        if(profile.isYieldstarEnabled) {
            getApp().setSelectedLease(null);
            startActivity(new Intent(this, RenewYieldstarActivity.class));
            finish();
        } else {
            getApp().setSelectedLease(null);
            startActivity(new Intent(this, LeaseDetailsActivity.class));
            finish();
        }
    }

    /**
     * Passes this activity as the selection listener, together with both offer flags. The
     * fragment's choice returns through esignDigitally or esignAtLeasing.
     */
    private void showEsignOptions() {
        EsignOptionsFragment esignOptionsFragment = EsignOptionsFragment.newInstance();
        esignOptionsFragment.setEsignSelectionEssentials(this, details.showRequestEsign,
                details.showSignAtLeasingOffice);
        esignOptionsFragment.show(getFragmentManager(), "EsignSelection");
    }

    /**
     * The constant 7 is passed as is. An empty 2xx body counts as success and closes the screen.
     * successful false keeps the screen and shows a short toast. A non-2xx response is parsed as
     * APIError, and its Message is toasted only if parsing yields an object; a body that is not
     * JSON shows the generic error.
     */
    @Override
    public void esignDigitally() {
        // Set before the request, so a later closeEsign shows no office toast for this flow.
        leaseFlow = 1;
        pd = ProgressDialog.show(this, null, getString(R.string.requesting_esign), false);
        APIUtils.getAPIService().requestEsign(String.format("bearer %s",
                PrefManager.getString(this, "TOKEN", "")), profile.renewalLeaseId,
                7).enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                cancelProgress();
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        BaseResult baseResult = response.body();
                        if(baseResult.successful) {
                            longToast(baseResult.message);
                            closeEsign();
                        } else {
                            shortToast(baseResult.message);
                        }
                    } else {
                        closeEsign();
                    }
                } else {
                    if (response.errorBody() != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<APIError>() {
                        }.getType();
                        try {
                            APIError apiError =
                                    gson.fromJson(response.errorBody().charStream(), type);
                            if (apiError != null) {
                                longToast(apiError.Message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            shortToast(R.string.error);
                        }
                    }
                }
            }

            // A network failure only dismisses the dialog. No message is shown and the screen
            // stays open.
            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                cancelProgress();
            }
        });
    }

    @Override
    public void esignAtLeasing() {
        // Set before the request, so closeEsign shows the office toast once this request succeeds
        // or returns an empty 2xx body.
        leaseFlow = 2;
        pd = ProgressDialog.show(this, null, getString(R.string.requesting_esign), false);
        // The response handling mirrors esignDigitally, but this request carries only the token
        // and renewalLeaseId.
        APIUtils.getAPIService().requestSignatOffice(String.format("bearer %s",
                PrefManager.getString(this, "TOKEN", "")), profile.renewalLeaseId).enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                cancelProgress();
                if (response.isSuccessful()) {
                    if(response.body() != null) {
                        BaseResult baseResult = response.body();
                        if (baseResult.successful) {
                            longToast(baseResult.message);
                            closeEsign();
                        } else {
                            shortToast(baseResult.message);
                        }
                    } else {
                        closeEsign();
                    }
                } else {
                    if (response.errorBody() != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<APIError>() {
                        }.getType();
                        try {
                            APIError apiError =
                                    gson.fromJson(response.errorBody().charStream(), type);
                            // An error body that parses to null shows nothing. A parse exception
                            // shows the generic error instead.
                            if (apiError != null) {
                                longToast(apiError.Message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            shortToast(R.string.error);
                        }
                    }
                }
            }

            // A network failure only dismisses the dialog, and the screen stays open.
            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                cancelProgress();
            }
        });
    }
}
