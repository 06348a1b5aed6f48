/*
 * Changes the signed-in tenant's password and then signs in again with the new one. onCreate finds
 * the profile, either from the application or from storage by the saved USERID, and reads the
 * complexity value and message from the intent. A click on the button sends the old, new and
 * confirm passwords, with the profile's email, user id and complexity, to updatePassword. On
 * success, doLogin requests a token with the new password for the profile's unit. If the token
 * error lists several units, a dialog lets the user pick one and doLogin runs again with it; a
 * token saves the login and opens ResidentHomeActivity.
 */
package net.brilazo.yottatenant.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.adapters.UnitsListAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.BaseResult;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.model.Error_ChangePassword;
import net.brilazo.yottatenant.model.Error_Login;
import net.brilazo.yottatenant.model.Login;
import net.brilazo.yottatenant.model.PasswordChangeModel;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.TennantUnits;
import net.brilazo.yottatenant.model.UserUnits;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordActivity extends AppCompactBaseActivity
        implements View.OnClickListener {

    private EditText oldPassText;
    private EditText newPassText;
    private EditText confirmPassText;
    private ProgressDialog pd;
    private Profile profile;
    /**
     * Complexity value from the passwordComplexity extra, 0 when absent; it is sent unchanged as
     * passwordComplexityValue and never checked here.
     */
    private int complexity;

    @Override
    protected int getLayoutResource() {
        return R.layout.settings_layout;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        // The title is set only when the layout supplies an action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.change_password);
        }
        oldPassText = findViewById(R.id.old_password);
        newPassText = findViewById(R.id.new_password);
        confirmPassText = findViewById(R.id.confirm_password);
        TextView passwordComplexity = findViewById(R.id.complexity);
        // The activity listens to this one button, so onClick runs changePassword whatever view it
        // receives.
        findViewById(R.id.change_password).setOnClickListener(this);
        profile = getApp().getProfile();
        // The application's cached profile comes first; the stored profile for the saved USERID is
        // the fallback.
        if (profile == null) {
            ProfileController profileController = new ProfileController(this);
            String userId = PrefManager.getString(this, "USERID", null);
            profile = profileController.getProfile(userId);
        }
        // With no profile from either source, the user is told and the activity is asked to
        // finish.
        if (profile == null) {
            shortToast(R.string.unknown_app_state);
            finish();
        }
        Intent intent = getIntent();
        // The number is only sent with the request and the message is only shown beside the
        // fields.
        complexity = intent.getIntExtra("passwordComplexity", 0);
        String message = intent.getStringExtra("passwordComplexityMessage");
        passwordComplexity.setText(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        changePassword();
    }

    /**
     * Checks the network, then checks that the new and confirm fields match exactly, before
     * anything is sent. For example, "abc" and "abc " differ and show password_no_match. This
     * method makes no other check on the new password's length or content.
     */
    private void changePassword() {
        boolean connectedToNetwork = Utils.isConnectedToNetwork(this);
        if (connectedToNetwork) {
            String oldPass = oldPassText.getText().toString();
            final String newPass = newPassText.getText().toString();
            final String confirmPass = confirmPassText.getText().toString();
            if (newPass.equals(confirmPass)) {
                PasswordChangeModel changeModel = new PasswordChangeModel();
                changeModel.oldPassword = oldPass;
                changeModel.newPassword = newPass;
                changeModel.confirmPassword = confirmPass;
                changeModel.emailId = profile.email;
                changeModel.userId = profile.userId;
                changeModel.passwordComplexityValue = complexity;
                pd = ProgressDialog.show(ChangePasswordActivity.this, null,
                        getString(R.string.loading));
                // The stored token, or an empty string when none is saved, goes out as "bearer
                // <token>" in the first argument.
                String authToken = PrefManager.getString(this, "TOKEN", "");
                authToken = String.format("bearer %s", authToken);
                APIUtils.getAPIService().updatePassword(authToken, changeModel).enqueue(new Callback<BaseResult>() {
                    @Override
                    public void onResponse(@NonNull Call<BaseResult> call,
                                           @NonNull Response<BaseResult> response) {
                        cancelProgress();
                        if (response.isSuccessful() && response.body() != null) {
                            // A successful change signs in again with the new password and the
                            // profile's unit id; parseInt needs unitId to hold a decimal integer
                            // such as "12".
                            doLogin(Integer.parseInt(profile.unitId));
                        } else if (response.errorBody() != null) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<Error_ChangePassword>() {
                            }.getType();
                            // A body that is not JSON, such as a gateway's error page, shows
                            // try_later, as doLogin does.
                            Error_ChangePassword error = null;
                            try {
                                error = gson.fromJson(response.errorBody()
                                        .charStream(), type);
                            } catch (Exception e) {
                                e.printStackTrace();
                                longToast(getString(R.string.try_later));
                            }
                            // ExceptionMessage is preferred over Message; when both are null
                            // nothing is shown.
                            if (error != null) {
                                if (error.ExceptionMessage != null) {
                                    shortToast(error.ExceptionMessage);
                                } else if (error.Message != null) {
                                    shortToast(error.Message);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<BaseResult> call, @NonNull Throwable t) {
                        // A transport failure only closes the progress dialog.
                        cancelProgress();
                    }
                });
            } else {
                longToast(R.string.password_no_match);
            }
        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }

    private boolean isValidPassword(String password) {
        return password != null && password.length() >= 6 && password.length() < 50;
    }

    /**
     * Requests a token with the password grant for the profile's email and the given unit. The
     * password is read from the new-password field at call time, so a retry after picking a unit
     * sends the same text.
     */
    private void doLogin(int unit) {
        pd = ProgressDialog.show(ChangePasswordActivity.this, "",
                getString(R.string.loading), false);
        APIUtils.getAPIService().generateToken(profile.email,
                newPassText.getText().toString(),
                "password",
                unit,
                "application/x-www-form-urlencoded",
                "utf-8").
                enqueue(new Callback<Login>() {
                    @Override
                    public void onResponse(@NonNull Call<Login> call,
                                           @NonNull Response<Login> response) {
                        cancelProgress();
                        // Only a 2xx reply with a body counts as a login; it is saved and this
                        // screen closes.
                        if (response.isSuccessful() && response.body() != null) {
                            Login login = response.body();
                            saveLogin(login);
                        } else if (response.errorBody() != null) {
                            Gson gson = new Gson();
                            Error_Login error_login;
                            try {
                                error_login = gson.fromJson(response.errorBody().charStream(),
                                        Error_Login.class);
                                if (error_login != null) {
                                    // A token error carries either a unit list, which opens the
                                    // picker, or a description, which is shown as a toast.
                                    checkMultiUnits(gson, error_login);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                longToast(getString(R.string.try_later));
                            }
                        } else {
                            longToast(getString(R.string.unknown_error));
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Login> call, @NonNull Throwable t) {
                        cancelProgress();
                    }
                });
    }

    /**
     * error_uri is taken as a JSON array and wrapped as the portalUserUnits value, so an error_uri
     * of "[...]" parses as { "portalUserUnits":[...]} into TennantUnits. When error_uri is null,
     * error_description is toasted instead; with neither, nothing is shown.
     */
    private void checkMultiUnits(Gson gson, Error_Login error_login) {
        if (error_login != null && error_login.error_uri != null) {
            String json = String.format("{ \"portalUserUnits\":%s}", error_login.error_uri);
            TennantUnits tennantUnits = gson.fromJson(json, TennantUnits.class);
            showMultiUnits(tennantUnits.portalUserUnits);
        } else if (error_login != null && error_login.error_description != null) {
            longToast(error_login.error_description);
        }
    }

    private void showMultiUnits(final List<UserUnits> userUnits) {
        final Dialog dialog = new Dialog(ChangePasswordActivity.this);
        //using custom layout
        if (dialog.getWindow() != null) {
            // A window feature must be requested before setContentView, or Android throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setContentView(R.layout.multiunit_select_layout);
        ListView list = dialog.findViewById(R.id.user_multi_unit_list);
        UnitsListAdapter listAdapter = new UnitsListAdapter(this, userUnits);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The dialog closes first, then the token request is retried with the chosen
                // unit's id.
                dialog.cancel();
                doLogin(userUnits.get(position).unitId);
            }
        });
        dialog.setCancelable(true);
        // Cancelling the dialog runs no code, so the user stays on this screen with no login
        // saved.
        dialog.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        dialog.setTitle(getString(R.string.select_user_unit));
        dialog.show();
    }

    /**
     * Stores the logged-in flag, the user name as USERID and the access token, saves the token
     * details through ProfileController, and sets the application's user id before opening the
     * home screen. finish drops this screen so Back does not return to it.
     */
    private void saveLogin(Login login) {
        PrefManager.saveBool(this, "IS_LOGGED_IN", true);
        PrefManager.saveString(this, "USERID", login.userName);
        PrefManager.saveString(this, "TOKEN", login.access_token);
        ProfileController controller = new ProfileController(this);
        controller.saveTokenDetails(login);
        YottaApplication application = (YottaApplication) getApplication();
        application.setUserId(login.userName);
        Intent intent = new Intent(getApplicationContext(), ResidentHomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * pd is null until the first request and is replaced by each one, so this closes only the most
     * recent dialog.
     */
    private void cancelProgress() {
        if (pd != null) {
            pd.cancel();
        }
    }
}
