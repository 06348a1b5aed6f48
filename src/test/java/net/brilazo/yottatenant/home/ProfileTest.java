/*
 * Robolectric tests of the profile screen and logout. Each test signs in through TestEnv, opens a
 * drawer section, acts on views, menu items or alerts, and then checks toasts, started intents,
 * preferences and the test server's store. Home.yes confirms the latest alert, and Home.session
 * finds the server's session by the stored TOKEN preference. Steps that point the "yotta.api.url"
 * system property at another address restore it in a finally block, so later steps and tests reach
 * the working server again.
 */
package net.brilazo.yottatenant.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.LoginActivity;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.documents.DocumentsTest;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.events.UpdateProfileEvent;
import net.brilazo.yottatenant.fragments.FeedbackListFragment;
import net.brilazo.yottatenant.gcm.ResidentPushMessageListener;
import net.brilazo.yottatenant.stub.TenantStore;
import net.brilazo.yottatenant.utils.PrefManager;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The Robolectric application, shared by the preferences, toasts and system services that
     * every test reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads a view's text by id. It throws ClassCastException if the view is not a TextView, and
     * NullPointerException if the id is absent.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsContactApplicantsLeaseAndNoticeDates() {
        // This seeded account has given notice, so all three lease date rows are expected to show.
        ResidentHomeActivity home = TestEnv.home("lee.park@example.com", "Notice#2024", -1);
        View root = TestEnv.open(home, NavigationDrawerOptions.PROFILE).getView();

        assertEquals("Lee Park", text(root, R.id.username));
        assertEquals("lee.park@example.com", text(root, R.id.email));
        assertEquals("512-555-0171", text(root, R.id.phone));
        assertEquals("Lee Park", text(root, R.id.primary_applicant));
        // Several other applicants are joined by a comma and a newline, not listed on one line.
        assertEquals("Kim Park,\nSam Park", text(root, R.id.other_applicants));
        assertEquals("Notice Given", text(root, R.id.lease_status));
        // The signed date is only checked for its two-two-four digit shape, so the test does not
        // depend on the seeded value.
        assertTrue(text(root, R.id.lease_signed_date).matches("\\d\\d/\\d\\d/\\d{4}"));
        assertEquals("03/03/2025", text(root, R.id.notice_given));
        assertEquals("04/30/2025", text(root, R.id.notice_for));
        // If any of the three date rows were hidden, this loop would fail.
        for (int row : new int[]{R.id.lease_signed_container, R.id.lease_noticegiven_container, R.id.lease_noticefor_container}) {
            assertEquals(View.VISIBLE, root.findViewById(row).getVisibility());
        }

        shadowOf((Application) app).checkActivities(true); // a phone without a store app, with a browser
        DocumentsTest.viewer(home);
        Home.yes();
        // The confirmed alert started an activity whose data is the app's store listing web
        // address.
        assertEquals("https://play.google.com/store/apps/details?id=net.brilazo.yottatenant", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFailedOrLateProfileReplyLeavesTheAppRunning() {
        ResidentHomeActivity home = TestEnv.home("jane.doe@example.com", "Tenant#2024", -1);
        ((YottaApplication) app).setProfile(null); // none cached, as after a restart of the app
        System.setProperty("yotta.api.url", TestEnv.server().baseUrl() + "gone/"); // and its request fails
        View root;
        // The finally block restores the base URL even when opening the screen or waiting fails.
        try {
            root = TestEnv.open(home, NavigationDrawerOptions.PROFILE).getView();
            // The loading dialog closes once the failed profile request returns.
            TestEnv.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.setProperty("yotta.api.url", TestEnv.server().baseUrl());
        }
        // With no profile cached or loaded, change password shows unknown_app_state instead of
        // opening a screen.
        root.findViewById(R.id.user_change_pass).performClick();
        assertEquals(app.getString(R.string.unknown_app_state), ShadowToast.getTextOfLatestToast());

        TenantStore.User jane = Home.session(app).user;
        // The reply sent below is produced for a revoked user. The finally block clears the flag,
        // so the seeded account stays usable for other tests.
        jane.appAccessRevoked = true;
        Dialog loading;
        try {
            // The store lock is the same one Home.session takes. Holding it keeps the reply from
            // being produced until the Feedback section has opened.
            synchronized (TestEnv.server().store()) { // the reply comes after the user has left the screen
                EventBus.getDefault().post(new UpdateProfileEvent());
                loading = ShadowDialog.getLatestDialog();
                TestEnv.open(home, NavigationDrawerOptions.FEEDBACK);
            }
            // The reply can arrive only after the synchronized block ends. The dialog captured
            // inside the block is the one that must close.
            TestEnv.waitFor(() -> !loading.isShowing());
        } finally {
            jane.appAccessRevoked = false;
        }
        // After the late reply, the feedback list is still the fragment in the container.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof FeedbackListFragment);
    }

    @Test
    public void logoutDropsTheDeviceClearsTheSessionAndOpensTheLogin() {
        // A token registered before sign-in is sent at sign-in and appears in the tenancy's device
        // list.
        Robolectric.setupService(ResidentPushMessageListener.class).onNewToken("logout-device");
        ResidentHomeActivity home = TestEnv.home("jane.doe@example.com", "Tenant#2024", -1);
        TenantStore.Tenancy jane = Home.session(app).tenancy;
        // Device registration runs asynchronously, so the test polls until the server lists the
        // token.
        TestEnv.waitFor(() -> jane.devices.stream().anyMatch(d -> d.deviceToken.equals("logout-device")));
        TestEnv.open(home, NavigationDrawerOptions.PROFILE);

        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The connected NetworkInfo is kept so it can be restored for the second logout attempt.
        NetworkInfo connected = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        shadowOf(home).clickMenuItem(R.id.user_logout);
        Home.yes();
        assertEquals(app.getString(R.string.no_internet_connection_error), ShadowToast.getTextOfLatestToast());
        // An offline logout shows its toast and keeps the logged-in flag.
        assertTrue(PrefManager.getBool(app, "IS_LOGGED_IN", false));

        network.setActiveNetworkInfo(connected);
        shadowOf(home).clickMenuItem(R.id.user_logout);
        Home.yes();
        // waitFor returns the first non-null result, here the next started intent.
        assertEquals(LoginActivity.class.getName(), TestEnv.waitFor(() -> shadowOf(home).getNextStartedActivity()).getComponent().getClassName());
        assertFalse(jane.devices.stream().anyMatch(d -> d.deviceToken.equals("logout-device")));
        assertFalse(PrefManager.getBool(app, "IS_LOGGED_IN", true));
        // The default here is null, so getting "" back shows that TOKEN was written as an empty
        // string rather than removed.
        assertEquals("", PrefManager.getString(app, "TOKEN", null));
        assertTrue(new ProfileController(app).getTokenDetails().isEmpty());
        assertTrue(home.isFinishing());
    }

    @Test
    public void aGatewayErrorPageAtLogoutStillLogsOut() {
        Robolectric.setupService(ResidentPushMessageListener.class).onNewToken("gateway-device");
        ResidentHomeActivity home = TestEnv.home("jane.doe@example.com", "Tenant#2024", -1);
        TestEnv.open(home, NavigationDrawerOptions.PROFILE);
        // TestEnv.gateway() answers with an HTML error page instead of an API reply.
        System.setProperty("yotta.api.url", TestEnv.gateway());
        try {
            shadowOf(home).clickMenuItem(R.id.user_logout);
            Home.yes();
            // The try_later toast is shown for the page, yet the assertions below show that the
            // logout still completes.
            TestEnv.waitFor(() -> app.getString(R.string.try_later).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("yotta.api.url", TestEnv.server().baseUrl());
        }
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PrefManager.getBool(app, "IS_LOGGED_IN", true));
    }
}
