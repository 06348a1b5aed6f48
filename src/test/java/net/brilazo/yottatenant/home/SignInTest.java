/*
 * Tests of the login screen driven through TestEnv.signIn. They cover good credentials reaching
 * the home screen and storing the session, local validation and server error toasts, choosing a
 * unit for a tenant with several, and the register and forgot-password links. TestEnv.next returns
 * the activity that the given one started. A base URL changed through "yotta.api.url" is restored
 * in a finally block.
 */
package net.brilazo.yottatenant.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.activities.SplashActivity;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.utils.PrefManager;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void goodCredentialsOpenTheHomeScreenAndStoreTheSession() {
        Activity login = TestEnv.signIn("jane.doe@example.com ", "Tenant#2024"); // the space a keyboard adds
        Activity home = TestEnv.next(login);

        assertTrue(home instanceof ResidentHomeActivity);
        assertTrue(login.isFinishing());
        assertTrue(PrefManager.getBool(app, "IS_LOGGED_IN", false));
        // The typed address had a trailing space, but the server session holds it without one, so
        // the input was trimmed.
        assertEquals("jane.doe@example.com", Home.session(app).user.email);
        // The TOKEN preference and the first stored token row hold the same access token.
        assertEquals(PrefManager.getString(app, "TOKEN", ""), new ProfileController(app).getTokenDetails().get(0).access_token);
    }

    @Test
    public void badInputWrongPasswordAndNoNetworkGiveTheirMessages() {
        TestEnv.signIn("", "Tenant#2024");
        // Validation runs before any request, so each toast is asserted without waiting.
        assertEquals(app.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        TestEnv.signIn("jane.doe@example", "Tenant#2024");
        assertEquals(app.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        // A password of only a space counts as empty.
        TestEnv.signIn("jane.doe@example.com", " ");
        assertEquals(app.getString(R.string.enter_valid_password), ShadowToast.getTextOfLatestToast());

        // A wrong password shows the server's message, re-enables the button for a retry, and
        // starts no activity.
        Activity login = TestEnv.signIn("jane.doe@example.com", "Wrong#2024");
        TestEnv.waitFor(() -> "The user name or password is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.findViewById(R.id.login_layout_login_btn).isEnabled());
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        System.setProperty("yotta.api.url", TestEnv.server().baseUrl() + "gone/"); // an error reply with only a Message
        try {
            login = TestEnv.signIn("jane.doe@example.com", "Tenant#2024");
            // An error reply carrying only a Message shows the generic unknown_error text.
            TestEnv.waitFor(() -> app.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(login.findViewById(R.id.login_layout_login_btn).isEnabled());
        } finally {
            System.setProperty("yotta.api.url", TestEnv.server().baseUrl());
        }

        // With no active network, the check fails before any request and the toast shows at once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestEnv.signIn("jane.doe@example.com", "Tenant#2024");
        assertEquals(app.getString(R.string.no_internet_connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void severalUnitsAskForTheUnitAndSignInToTheChosenOne() {
        Activity login = TestEnv.signIn("mark.smith@example.com", "Renter#2024");
        // The poll returns null until a dialog exists, then returns its unit list.
        ListView units = TestEnv.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog == null ? null : (ListView) dialog.findViewById(R.id.user_multi_unit_list);
        });
        assertEquals(2, units.getAdapter().getCount());

        // Choosing position 1, the second of the two units, signs in to that unit, whose id is
        // checked below.
        shadowOf(units).performItemClick(1);
        Activity home = TestEnv.next(login);

        assertTrue(home instanceof ResidentHomeActivity);
        assertEquals(601, Home.session(app).tenancy.unitId);
    }

    @Test
    public void registerAndForgotPasswordOpenTheirAddresses() {
        // A splash start with no session leads to the login screen.
        Activity login = TestEnv.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        login.findViewById(R.id.login_layout_register_btn).performClick();
        // getNextStartedActivity consumes the intent, so each one is read right after its click.
        Intent register = shadowOf(login).getNextStartedActivity();
        login.findViewById(R.id.login_layout_forgot_password).performClick();
        Intent forgot = shadowOf(login).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals("https://tenant-portal.example/sign-up", register.getDataString());
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals("https://tenant-portal.example/forgot-password", forgot.getDataString());
    }
}
