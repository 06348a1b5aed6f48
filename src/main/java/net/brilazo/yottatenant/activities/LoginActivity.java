/*
 * Signs a user in with email and password, stores the returned token and opens the resident home
 * screen. login() checks the input, then doLogin() sends a password-grant token request whose
 * reply goes to saveLogin() on success or is parsed as an Error_Login otherwise. An error whose
 * error_uri holds a unit list opens a picker, and choosing a unit calls doLogin() again with that
 * unit's id, reusing the email and password still in the fields. The login button and both fields
 * are disabled while a request is pending and re-enabled on error, transport failure or picker
 * cancel.
 */
package net.brilazo.yottatenant.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.adapters.UnitsListAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.model.Error_Login;
import net.brilazo.yottatenant.model.Login;
import net.brilazo.yottatenant.model.TennantUnits;
import net.brilazo.yottatenant.model.UserUnits;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;
import net.brilazo.yottatenant.utils.YLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private Button mLogin;
    /**
     * Assigned by each doLogin() call and dismissed through cancelProgress(); a later call
     * replaces the reference, so only the newest dialog is tracked.
     */
    private ProgressDialog progressDialog;
    private static final String MULTI_USER_ID = "-5";
    private EditText email;
    private EditText password;
    private static final String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView or the platform throws; with the
        // fullscreen flag this leaves no title bar and no status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.login_layout);
        initUi();


    }

    private void initUi() {
        mLogin = findViewById(R.id.login_layout_login_btn);
        mLogin.setOnClickListener(this);
        findViewById(R.id.login_layout_register_btn).setOnClickListener(this);
        findViewById(R.id.login_layout_forgot_password).setOnClickListener(this);
        email = findViewById(R.id.login_layout_login_txt);
        password = findViewById(R.id.login_layout_password_txt);
        // Enter or the keyboard's done action in the password field submits through the same
        // login() checks the button uses.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                   login();

                }
                // Returning false leaves the action unconsumed, so the framework's default editor
                // handling still runs.
                return false;
            }
        });

        mLogin.setTypeface(getRobotoRegularTypeFace());
        TextView policyText = findViewById(R.id.terms_text);
        // LinkMovementMethod makes any links in the terms text respond to taps.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Checks run in order and stop at the first failure with a toast: empty email, malformed
     * email, blank password, then no network. Only when all pass is doLogin(0) called, so the
     * first attempt always sends unit code 0.
     */
    private void login() {
        if (email.getText().toString().trim().length() == 0) {
            shortToast(R.string.enter_valid_email);
            return;
        }
        // The trimmed text is matched and sent, so a space the keyboard added does not fail.
        if (!isValidEmail(email.getText().toString().trim())) {
            shortToast(R.string.enter_valid_email);
            return;
        }

        // Trimming here only decides emptiness, so a password of three spaces is rejected;
        // doLogin() sends the password untrimmed, so surrounding spaces stay part of it.
        if (password.getText().toString().trim().length() == 0) {
            shortToast(R.string.enter_valid_password);
            return;
        }

        if (Utils.isConnectedToNetwork(this)) {
            doLogin(0);
        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }

    /**
     * Empty or null input returns false before matching; otherwise the whole string must match the
     * platform's email pattern, not just a part of it.
     */
    private boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * unitCode is 0 from login() and a unit's unitId from the picker. The keyboard is hidden and
     * the form disabled before the request, and the fields are read at send time, so a retry from
     * the picker reuses whatever they still hold.
     */
    private void doLogin(int unitCode) {
        hideKeyboard();
        manageControls(false);
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), false);
        String contentType = "application/x-www-form-urlencoded";
        String charSet = "utf-8";
        String grantType = "password";
        // The email is trimmed as in login(), and the form-encoding content type and charset are
        // passed as plain arguments with the grant type.
        APIUtils.getAPIService().generateToken(email.getText().toString().trim(), password.getText().toString(), grantType, unitCode, contentType, charSet).enqueue(new Callback<Login>() {
            @Override
            public void onResponse(Call<Login> call, Response<Login> response) {
                // The dialog is removed before branching, so every response path ends with it
                // gone.
                cancelProgress();
                if (response.isSuccessful() && response.body() != null) {
                    Login login = response.body();
                    saveLogin(login);
                } else if (response.errorBody() != null) {

                    // A non-success reply is read as an Error_Login JSON body; a parse exception
                    // here or inside checkMultiUnits() lands in the catch and shows the try-later
                    // message.
                    Gson gson = new Gson();
                    try {
                        Error_Login errorLogin = gson.fromJson(response.errorBody().charStream(), Error_Login.class);

                        // Gson returns null for an empty body, which gets the generic
                        // unknown-error message.
                        if (errorLogin != null) {
                            checkMultiUnits(gson, errorLogin);
                        } else {
                            errorLogin(getString(R.string.unknown_error));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorLogin(getString(R.string.try_later));
                    }
                } else {
                    errorLogin(getString(R.string.unknown_error));

                }
            }

            @Override
            public void onFailure(Call<Login> call, Throwable t) {
                // A transport failure only removes the dialog and re-enables the form; no message
                // is shown.
                cancelProgress();
                manageControls(true);
            }
        });

    }

    /**
     * Three outcomes, in order: a unit list in error_uri opens the picker, otherwise
     * error_description is shown, otherwise a generic message. On the picker path the form stays
     * disabled until a unit is chosen or the dialog is cancelled.
     */
    private void checkMultiUnits(Gson gson, Error_Login errorLogin) {
        // error_uri carries the JSON array of units the user can choose from
        if (errorLogin != null && errorLogin.error_uri != null) {
            // The raw array is wrapped as an object so Gson can fill TennantUnits' list field;
            // e.g. an error_uri of [{...},{...}] becomes { "portalUserUnits":[{...},{...}]} and
            // yields two units.
            TennantUnits multiUnits = gson.fromJson(String.format("{ \"portalUserUnits\":%s}", errorLogin.error_uri), TennantUnits.class);
            YLog.e(TAG, "" + multiUnits.portalUserUnits.size());
            showMultiUnits(multiUnits.portalUserUnits);
        }else if(errorLogin!=null && errorLogin.error_description!=null){
            errorLogin(errorLogin.error_description );
        } else {
            errorLogin(getString(R.string.unknown_error));
        }
    }

    /**
     * Stores the session and records the user name on the application object before starting the
     * home screen, then calls postGCMTokenToServer().
     */
    private void saveLogin(Login login) {
        saveCurrentSessionInfo(login);
        YottaApplication myApp = (YottaApplication) getApplication();
        myApp.setUserId(login.userName);

        navigateToMainScreen();
        postGCMTokenToServer();
    }

    private void cancelProgress() {
        if (progressDialog != null) progressDialog.cancel();
    }

    private void navigateToMainScreen() {
        Intent intent = new Intent(getApplicationContext(), ResidentHomeActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so Back from the home screen
        // does not return here.
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_layout_login_btn) {
            login();
        } else if (v.getId() == R.id.login_layout_forgot_password) {
            forgotPassword();
        } else if (v.getId() == R.id.login_layout_register_btn) {
            register();
        }
    }

    private void register() {
        // Registration opens in an external browser through ACTION_VIEW, as forgotPassword() does
        // for password reset.
        Intent browserIntent = new Intent();
        browserIntent.setAction(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://tenant-portal.example/sign-up"));
        startActivity(browserIntent);
    }

    private void forgotPassword() {
        Intent browserIntent = new Intent();
        browserIntent.setAction(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://tenant-portal.example/forgot-password"));
        startActivity(browserIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user forced it open; the window token is
        // taken from the password field.
        imm.hideSoftInputFromWindow(password.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The TOKEN saved here is what MTMActivity reads back for its bearer header; ProfileController
     * also receives the whole Login.
     */
    private void saveCurrentSessionInfo(Login login) {
        PrefManager.saveBool(this, "IS_LOGGED_IN", true);
        PrefManager.saveString(this, "USERID", login.userName);
        PrefManager.saveString(this, "TOKEN", login.access_token);
        ProfileController profileController = new ProfileController(this);
        profileController.saveTokenDetails(login);
    }

    /**
     * Every error path from a response ends here, so the form is usable again after the message.
     */
    private void errorLogin(String message) {
        longToast(message);
        manageControls(true);
    }

    private void manageControls(boolean enabled) {
        mLogin.setEnabled(enabled);

        email.setEnabled(enabled);
        password.setEnabled(enabled);
    }

    /**
     * Lists the units from the error reply; tapping one cancels the dialog and calls doLogin()
     * with that unit's unitId. A cancel by Back or outside touch, allowed by setCancelable(true),
     * re-enables the form.
     */
    private void showMultiUnits(final List<UserUnits> userUnits) {

        final Dialog dialog = new Dialog(this);
        // No-title is requested before setContentView, the order the platform requires, and only
        // when a window exists.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.multiunit_select_layout);
        ListView unitList = (ListView)
                dialog.findViewById(R.id.user_multi_unit_list);
        UnitsListAdapter adapter = new UnitsListAdapter(this, userUnits);
        unitList.setAdapter(adapter);
        unitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                dialog.cancel();
                doLogin(userUnits.get(position).unitId);
            }

        });
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                manageControls(true);
            }
        });
        dialog.setTitle(getString(R.string.select_user_unit));
        dialog.show();

    }
}
