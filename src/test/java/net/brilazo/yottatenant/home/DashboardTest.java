/*
 * Checks the resident home screen under Robolectric against the stub server. It covers the profile
 * header and cards, what a restrictive profile hides, the screen behind each drawer option,
 * switching units, emailing payment details and the two maps screens. Sessions are read through
 * Home.session, and Home.yes is called wherever a confirmation dialog is expected. Some tests
 * point the API base URL at TestEnv.gateway() for a failing call and restore it in finally. Others
 * hold the store's lock so that a server answer has not arrived yet.
 */
package net.brilazo.yottatenant.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.MapsActivity;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.controller.MasterTableController;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.stub.TenantStore;
import net.brilazo.yottatenant.utils.PrefManager;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads a TextView's text as a plain String so it can be compared with equals or endsWith.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void dashboardShowsTheProfileAndItsCardsAndStoresTheMasterTables() {
        ResidentHomeActivity home = TestEnv.home("jane.doe@example.com", "Tenant#2024", -1);
        View root = home.findViewById(R.id.home_container);
        TenantStore store = TestEnv.server().store();
        double due;
        // The balance is read under the store's lock, as other direct store access in these tests
        // is.
        synchronized (store) {
            due = store.balance(Home.session(app).tenancy);
        }

        assertEquals("Jane Doe", text(root, R.id.username));
        assertEquals("Apt# 204", text(root, R.id.unit_number));
        // Locale.ENGLISH fixes the decimal point and two places, e.g. a due of 1250.5 must show as
        // "$ 1250.50".
        assertEquals(String.format(Locale.ENGLISH, "$ %.2f", due), text(root, R.id.outstanding_payment));
        for (int card : new int[]{R.id.workorder_card, R.id.movein_checkList, R.id.lease_renewal_card, R.id.money_gram_card, R.id.westrenunion_card}) {
            assertTrue(shown(root, card));
        }
        // Only the ending is compared because the label puts text before the code.
        assertTrue(text(root, R.id.money_receive_code).endsWith(" 14752"));
        // waitFor retries until the controller returns a stored table, whose state count must
        // equal the server's.
        assertEquals(store.master.states.size(), TestEnv.waitFor(() -> new MasterTableController(home).getMasterTable()).states.size());
    }

    @Test
    public void whatTheProfileDisallowsIsHiddenAndANewerVersionOpensTheStore() {
        ResidentHomeActivity home = TestEnv.home("lee.park@example.com", "Notice#2024", -1);
        View root = home.findViewById(R.id.home_container);

        // This profile disallows these four cards, so none of them may be visible.
        for (int card : new int[]{R.id.movein_checkList, R.id.lease_renewal_card, R.id.money_gram_card, R.id.westrenunion_card}) {
            assertFalse(shown(root, card));
        }
        ListView drawer = home.findViewById(R.id.left_drawer);
        // The drawer shows every option but one, and the loop proves YUBS is the missing one.
        assertEquals(NavigationDrawerOptions.values().length - 1, drawer.getAdapter().getCount());
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            assertTrue(drawer.getAdapter().getItem(i) != NavigationDrawerOptions.YUBS);
        }

        // A newer app version brings up the update alert; confirming it opens the store listing
        // with ACTION_VIEW and finishes the home screen.
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_update_title), shadowOf(update).getTitle().toString());
        Home.yes();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=net.brilazo.yottatenant", store.getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void eachDrawerOptionOpensItsScreenOnceTheProfileIsLoaded() {
        // With only a stale token saved, no profile is loaded when drawer item 1 is tapped, so the
        // tap is refused with unknown_app_state.
        PrefManager.saveString(app, "TOKEN", "stale");
        TestEnv.server();
        ResidentHomeActivity early = Robolectric.buildActivity(ResidentHomeActivity.class).setup().get();
        TestEnv.waitFor(() -> true);
        shadowOf((ListView) early.findViewById(R.id.left_drawer)).performItemClick(1);
        assertEquals(app.getString(R.string.unknown_app_state), ShadowToast.getTextOfLatestToast());

        ResidentHomeActivity home = TestEnv.home("jane.doe@example.com", "Tenant#2024", -1);
        for (NavigationDrawerOptions option : NavigationDrawerOptions.values()) {
            // open returns the fragment now shown, which must be an instance of the option's
            // fragment class; the option name is the failure message.
            assertTrue(option.name(), option.getFragmentClass().isInstance(TestEnv.open(home, option)));
        }
    }

    /** Taps the units card and returns the list of the unit dialog it opens. */
    private static ListView units(ResidentHomeActivity home) {
        home.findViewById(R.id.units_container).performClick();
        // Running pending transactions makes the dialog fragment and its view exist before they
        // are looked up by tag.
        home.getFragmentManager().executePendingTransactions();
        return ((DialogFragment) home.getFragmentManager().findFragmentByTag("Units Fragment")).getView().findViewById(R.id.user_units_list);
    }

    @Test
    public void unitsContainerSwitchesToAnotherUnitWithTheRefreshToken() {
        ResidentHomeActivity home = TestEnv.home("mark.smith@example.com", "Renter#2024", 0);
        // The refresh token is kept so the test can later check that the switch spent it.
        String refresh = Home.session(app).refresh;
        System.setProperty("yotta.api.url", TestEnv.gateway());
        try {
            // The first pick goes to the gateway and ends in try_later, yet reopening the dialog
            // must still list both units.
            shadowOf(units(home)).performItemClick(1);
            TestEnv.waitFor(() -> app.getString(R.string.try_later).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("yotta.api.url", TestEnv.server().baseUrl());
        }
        ListView list = units(home);
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(list).performItemClick(1);
        TestEnv.waitFor(() -> text(home.findViewById(R.id.home_container), R.id.unit_number).equals("Apt# 12B"));
        TenantStore.Session now = Home.session(app);
        // The session now points at the chosen unit, and the old refresh token has left the store,
        // so the switch used it.
        assertEquals(601, now.tenancy.unitId);
        assertFalse(TestEnv.server().store().refreshes.containsKey(refresh));
    }

    @Test
    public void aUnitPickedBeforeTheProfileHasComeIsRefused() {
        TestEnv.home("mark.smith@example.com", "Renter#2024", 0);
        // Holding the store's lock keeps the reopened home's profile from arriving, so the unit
        // pick comes before it and is refused with unknown_app_state.
        synchronized (TestEnv.server().store()) { // the app opens again and its profile is slow to come
            ResidentHomeActivity home = Robolectric.buildActivity(ResidentHomeActivity.class).setup().get();
            shadowOf(units(home)).performItemClick(1);
        }
        assertEquals(app.getString(R.string.unknown_app_state), ShadowToast.getTextOfLatestToast());
        TestEnv.answered();
    }

    @Test
    public void moneyGramAndWesternUnionDetailsAreEmailedWithTheirAmounts() {
        ResidentHomeActivity home = TestEnv.home("jane.doe@example.com", "Tenant#2024", -1);
        Profile profile = ((YottaApplication) home.getApplication()).getProfile();
        TenantStore store = TestEnv.server().store();

        home.findViewById(R.id.send_email).performClick();
        Home.yes();
        TestEnv.waitFor(() -> "MoneyGram payment details have been sent to jane.doe@example.com.".equals(ShadowToast.getTextOfLatestToast()));
        // The newest outbox entry is this mail; index 2 is its body, which must end with the
        // profile's amount to pay.
        assertTrue(store.outbox.get(store.outbox.size() - 1)[2].endsWith("Amount to pay: $" + profile.moneyGramData.amountToPay));

        home.findViewById(R.id.wu_send_email).performClick();
        Home.yes();
        TestEnv.waitFor(() -> "Western Union payment details have been sent to jane.doe@example.com.".equals(ShadowToast.getTextOfLatestToast()));
        String[] mail = store.outbox.get(store.outbox.size() - 1);
        assertEquals("Western Union payment details", mail[1]);
        assertTrue(mail[2], mail[2].endsWith("Amount to pay: $" + profile.moneyGramData.amountToPay)); // two decimals, as MoneyGram

        // The outbox size is kept so the offline attempt can be shown to send nothing.
        int sent = store.outbox.size();
        // Offline, the connectivity check stops the request after the confirmation, so the toast
        // is already shown when it is asserted.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.findViewById(R.id.send_email).performClick();
        Home.yes();
        assertEquals(app.getString(R.string.no_internet_connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, store.outbox.size());
    }

    @Test
    public void mapsShowTheAmountReceiveCodeAndCompanyOfEachService() {
        ResidentHomeActivity home = TestEnv.home("jane.doe@example.com", "Tenant#2024", -1);
        Profile profile = ((YottaApplication) home.getApplication()).getProfile();

        home.findViewById(R.id.money_location).performClick();
        MapsActivity moneyGram = (MapsActivity) TestEnv.next(home);
        // Both maps screens must end their amount with the ledger's total due, formatted with two
        // decimals in English.
        String due = String.format(Locale.ENGLISH, "$ %.2f", profile.rentAccountLedgerSummary.totalDue);
        assertEquals(app.getString(R.string.money_gram), moneyGram.getTitle().toString());
        assertTrue(text(moneyGram.getWindow().getDecorView(), R.id.amount_to_pay).endsWith(due));
        assertTrue(text(moneyGram.getWindow().getDecorView(), R.id.money_receive_code).endsWith(" 14752"));
        assertTrue(text(moneyGram.getWindow().getDecorView(), R.id.company_name).endsWith(" Brilazo Property Management"));

        home.findViewById(R.id.wu_location).performClick();
        MapsActivity westernUnion = (MapsActivity) TestEnv.next(home);
        View root = westernUnion.getWindow().getDecorView();
        assertEquals(app.getString(R.string.western_union), westernUnion.getTitle().toString());
        assertTrue(text(root, R.id.amount_to_pay).endsWith(due));
        // The second service shows no receive code and shows an account number instead.
        assertFalse(shown(root, R.id.money_receive_code));
        assertTrue(text(root, R.id.account_number).endsWith(" 7001"));
    }
}
