/*
 * Lets the tenant view and edit a forwarding address. Loading is chained: getStates fetches the
 * state list and, only on success, builds the spinner adapter and calls getSavedAddress, which
 * fills the text fields and selects the saved state. Saving runs checkAllFields, which returns
 * either a filled TennantForwardAddress or null with errorText set. postAddress then adds the
 * saved address id, the profile's applicant and unit ids and the selected state id before posting.
 * Every request sends the stored token as "bearer <token>" and passes a 401 to
 * checkIfTokenExpired.
 */
package net.brilazo.yottatenant.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.StateListAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.State;
import net.brilazo.yottatenant.model.TennantForwardAddress;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForwardAddressFragment extends BaseFragment {

    private EditText address1, address2, city, zipcode;
    private Spinner state_spinner;
    private StateListAdapter adapter;
    private int stateId;
    /**
     * Null until getSavedAddress gets a body; postAddress copies its id so that a save updates
     * that address.
     */
    private TennantForwardAddress currentAddress;
    /**
     * Set by checkAllFields only when it rejects input, and shown by postAddress as the toast
     * text.
     */
    private String errorText;
    /**
     * Each request replaces this with a new dialog, so cancelProgress can dismiss only the most
     * recent one.
     */
    private AlertDialog progress;
    private Profile profile;

    public static ForwardAddressFragment newInstance() {
        return new ForwardAddressFragment();
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forward_address, container, false);

        getSupportActionBar().setTitle(R.string.forward_address);

        // The profile supplies applicantId for loading, and applicantId with tenantUnitId for
        // saving.
        profile = getApplication().getProfile();

        address1 = (EditText) rootView.findViewById(R.id.address1);
        address2 = (EditText) rootView.findViewById(R.id.suite);
        city = (EditText) rootView.findViewById(R.id.city);
        zipcode = (EditText) rootView.findViewById(R.id.zip_code);
        state_spinner = (Spinner) rootView.findViewById(R.id.user_state);

        Button button = (Button) rootView.findViewById(R.id.save_address);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postAddress();
            }
        });

        getStates();

        return rootView;
    }

    private void getStates() {
        progress = getProgressDialog(requireActivity(), getString(R.string.loading));
        progress.show();

        Call<List<State>> call = APIUtils.getAPIService().getAllStates(
                String.format(
                        "bearer %s", PrefManager.getString(requireActivity(), "TOKEN", "")));
        call.enqueue(new Callback<List<State>>() {
            @Override
            public void onResponse(Call<List<State>> call, Response<List<State>> response) {
                // Dismissing here before getSavedAddress matters: that call replaces progress, and
                // calling it first would leave this dialog showing with no reference left to close
                // it.
                cancelProgress();
                if (response.isSuccessful() && response.body() != null) {
                    adapter = new StateListAdapter(requireActivity(),
                            response.body());
                    state_spinner.setAdapter(adapter);
                    // Chained after the adapter is set because setStateSpinner looks up the saved
                    // state's position through it.
                    getSavedAddress();
                } else if (response.code() == 401) {
                    checkIfTokenExpired();
                }
            }

            @Override
            public void onFailure(Call<List<State>> call, Throwable t) {
                // On failure the spinner gets no adapter and no saved address is fetched, so
                // checkAllFields will later reject a save.
                cancelProgress();
            }
        });
    }

    private void getSavedAddress() {
        progress = getProgressDialog(requireActivity(), getString(R.string.loading));
        progress.show();
        Call<TennantForwardAddress> call = APIUtils.getAPIService()
                .getApplicantForwardAddress(
                        String.format(
                                "bearer %s",
                                PrefManager.getString(requireActivity(), "TOKEN", "")),
                        profile.applicantId);

        call.enqueue(new Callback<TennantForwardAddress>() {
            @Override
            public void onResponse(Call<TennantForwardAddress> call, Response<TennantForwardAddress> response) {
                cancelProgress();
                if (response.isSuccessful() && response.body() != null) {
                    currentAddress = response.body();
                    address1.setText(currentAddress.addressLine1);
                    address2.setText(currentAddress.addressLine2);
                    city.setText(currentAddress.city);
                    zipcode.setText(currentAddress.zip);

                    // A stateId of zero or less is skipped, leaving the spinner at its current
                    // position.
                    if (currentAddress.stateId > 0) {
                        setStateSpinner(currentAddress.stateId);
                    }

                } else if (response.code() == 401) {
                    checkIfTokenExpired();
                }
            }

            @Override
            public void onFailure(Call<TennantForwardAddress> call, Throwable t) {
                cancelProgress();
            }
        });
    }

    private void setStateSpinner(int state) {
        // Converts the state id to the adapter's row position, since setSelection takes a
        // position, not an id.
        state_spinner.setSelection(adapter.getPositionForId(state));
    }

    private void postAddress() {
        // Cleared first so that a message from an earlier failed attempt is never shown for this
        // one.
        errorText = null;
        TennantForwardAddress data = checkAllFields();
        if (data != null) {
            if (Utils.isConnectedToNetwork(requireActivity())) {
                progress = getProgressDialog(requireActivity(), getString(R.string.loading));
                progress.show();
                // No saved address yet: leave the id unset so a new one is created
                if (currentAddress != null) {
                    data.tenantForwardAddressId = currentAddress.tenantForwardAddressId;
                }
                // Applicant and unit ids always come from the profile, not from the form.
                data.applicantId = profile.applicantId;
                data.tenantUnitId = profile.tenantUnitId;
                // The state is read back from the adapter by selected position, the reverse of
                // setStateSpinner.
                data.stateId = adapter.getStateId(state_spinner.getSelectedItemPosition());
                Call<Void> call = APIUtils.getAPIService()
                        .postForwardAddress(
                                String.format(
                                        "bearer %s",
                                        PrefManager.getString(requireActivity(), "TOKEN", "")), data);
                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        cancelProgress();
                        // Only a successful save shows a toast; other non-401 errors and network
                        // failures just close the dialog, with no message.
                        if (response.isSuccessful()) {
                            shortToast(getString(R.string.address_updated));
                        } else if (response.code() == 401) {
                            checkIfTokenExpired();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        cancelProgress();
                    }
                });

            } else {
                shortToast(R.string.no_internet_connection_error);
            }
        } else {
            shortToast(errorText);
        }
    }

    private TennantForwardAddress checkAllFields() {
        TennantForwardAddress data = new TennantForwardAddress();
        if (checkForValue(address1)) {
            data.addressLine1 = address1.getText().toString();
        } else {
            errorText = getString(R.string.address_field_error);
            return null;
        }

        data.addressLine2 = address2.getText().toString();

        if (checkForValue(city)) {
            data.city = city.getText().toString();
        } else {
            errorText = getString(R.string.city_error);
            return null;
        }

        if (checkForValue(zipcode)) {
            // The zip must be exactly five characters and parse to a number above zero: "01234"
            // passes as 1234, while "00000" parses to 0 and is rejected with the length message.
            if (zipcode.getText().toString().length() == 5) {
                int zipcodeValue = Integer.parseInt(zipcode.getText().toString().trim());
                if (zipcodeValue > 0) {
                    data.zip = zipcode.getText().toString();
                } else {
                    errorText = getString(R.string.zip_length_error);
                    return null;
                }

            } else {
                errorText = getString(R.string.zip_length_error);
                return null;
            }
        } else {
            errorText = getString(R.string.zip_error);
            return null;
        }

        // The state comes from the adapter, which is set only after getStates succeeds.
        if (adapter == null) {
            errorText = getString(R.string.unknown_app_state);
            return null;
        }

        return data;
    }

    private void cancelProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Whitespace counts as a value here, since the text is not trimmed before the empty check.
     */
    private boolean checkForValue(EditText text) {
        return !TextUtils.isEmpty(text.getText().toString());
    }
}
