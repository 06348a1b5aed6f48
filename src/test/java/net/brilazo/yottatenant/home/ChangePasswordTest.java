/*
 * Follows a resident whose password has expired: sign-in lands on the change-password screen, each
 * kind of refused change is tried in turn, and a valid change then signs the app in again. change
 * fills the old, new and confirm fields and taps the button. Results are read from toasts and from
 * the stub store's user record. The test holds that record by reference, so every later change
 * shows up in it.
 */
package net.brilazo.yottatenant.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.ChangePasswordActivity;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.stub.TenantStore;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    /**
     * The application context supplies strings and the connectivity service, which the activities
     * share.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static void change(Activity screen, String old, String fresh, String confirm) {
        ((EditText) screen.findViewById(R.id.old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.new_password)).setText(fresh);
        ((EditText) screen.findViewById(R.id.confirm_password)).setText(confirm);
        screen.findViewById(R.id.change_password).performClick();
    }

    @Test
    public void anExpiredPasswordIsChangedThenTheAppSignsInWithTheNewOne() {
        // The home activity finishes and hands over to the change screen because this password has
        // expired, with the invalid_password toast and the profile's complexity message.
        ResidentHomeActivity home = TestEnv.start("ann.lopez@example.com", "Expired#2024", -1).get();
        Activity screen = TestEnv.next(home);
        TenantStore.User ann = TestEnv.server().store().user("ann.lopez@example.com");
        assertTrue(screen instanceof ChangePasswordActivity);
        assertTrue(home.isFinishing());
        assertEquals(app.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertTrue(TestEnv.visibleTexts(screen).contains(ann.units.get(0).profile.passwordComplexityMessage));

        // A confirmation that differs from the new password is refused locally with
        // password_no_match, so no wait is needed.
        change(screen, "Expired#2024", "Fresh#2025", "Fresh#2026");
        assertEquals(app.getString(R.string.password_no_match), ShadowToast.getTextOfLatestToast());
        change(screen, "Wrong#2024", "Fresh#2025", "Fresh#2025");
        // The server answers these checks asynchronously, so the toasts are awaited: first a wrong
        // current password, then a new one without upper-case letters.
        TestEnv.waitFor(() -> "The current password is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        change(screen, "Expired#2024", "fresh2025", "fresh2025");
        TestEnv.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("The password must contain upper and lower case"));
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo connected = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        change(screen, "Expired#2024", "Fresh#2025", "Fresh#2025");
        assertEquals(app.getString(R.string.no_internet_connection_error), ShadowToast.getTextOfLatestToast());
        // The stored password is unchanged, so none of the refused attempts reached the store.
        assertEquals("Expired#2024", ann.password);

        network.setActiveNetworkInfo(connected);
        // Pointing the API base URL at the gateway makes the call end in try_later; finally puts
        // the server's URL back so later calls and tests still reach the stub.
        System.setProperty("yotta.api.url", TestEnv.gateway());
        try {
            change(screen, "Expired#2024", "Fresh#2025", "Fresh#2025");
            TestEnv.waitFor(() -> app.getString(R.string.try_later).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("yotta.api.url", TestEnv.server().baseUrl());
        }

        change(screen, "Expired#2024", "Fresh#2025", "Fresh#2025");
        // A successful change opens a new home activity; the store then holds the new password
        // with the expiry flag cleared, and the session belongs to the same user.
        ResidentHomeActivity again = (ResidentHomeActivity) TestEnv.next(screen);
        assertEquals("Fresh#2025", ann.password);
        assertFalse(ann.units.get(0).profile.isPasswordExpired);
        assertEquals(ann, Home.session(app).user);

        // The application's profile is updated after the new sign-in, so the test waits until it
        // no longer reports expiry before opening the profile screen.
        TestEnv.waitFor(() -> !((YottaApplication) app).getProfile().isPasswordExpired);
        TestEnv.open(again, NavigationDrawerOptions.PROFILE).getView().findViewById(R.id.user_change_pass).performClick();
        Intent fromProfile = shadowOf(again).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), fromProfile.getComponent().getClassName());
        // The change screen started from the profile must carry a passwordComplexity extra of 3;
        // the 0 default would show it was missing.
        assertEquals(3, fromProfile.getIntExtra("passwordComplexity", 0));
    }
}
