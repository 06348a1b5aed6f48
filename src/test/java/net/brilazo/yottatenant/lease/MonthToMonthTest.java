/*
 * Robolectric tests of month-to-month renewal for Jane and for Mark's YieldStar unit, started from
 * the home screen's renew button. offer opens the month-to-month screen and checks that it shows
 * the start date and new rent from the profile the app holds. renew confirms the renewal and
 * expects the screen to finish with a success toast. The tests then read the server's stored
 * profile to confirm that the renewal landed.
 */
package net.brilazo.yottatenant.lease;

import static net.brilazo.yottatenant.lease.Resident.JANE;
import static net.brilazo.yottatenant.lease.Resident.MARK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.model.MTMData;

@RunWith(RobolectricTestRunner.class)
public class MonthToMonthTest {

    /**
     * Both residents' leases return to their seed because renewals change the shared server store.
     */
    @Before
    public void seededLeases() {
        Resident.reset(JANE);
        Resident.reset(MARK);
    }

    static Activity offer(ResidentHomeActivity home) {
        home.findViewById(R.id.mtm_renew).performClick();
        Activity mtm = TestEnv.next(home);
        // The expected values come from the profile the app already holds, so this checks what is
        // displayed, not the server's data. The rent appears as "$ " followed by the raw string,
        // for example "$ 1600.00".
        MTMData offer = ((YottaApplication) home.getApplication()).getProfile().mTMData;
        assertEquals(offer.mTMStartDate, LeaseRenewalTest.text(mtm, R.id.mtm_start_date));
        TestEnv.waitFor(() -> TestEnv.visibleTexts(mtm).contains("$ " + offer.mtmNewRent));
        return mtm;
    }

    static void renew(Activity mtm) {
        mtm.findViewById(R.id.renew_mtm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes only after the server accepts, so the wait on isFinishing comes
        // before the toast check.
        TestEnv.waitFor(mtm::isFinishing);
        assertEquals(mtm.getString(R.string.mtm_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renewMonthToMonth() {
        ResidentHomeActivity home = Resident.home(JANE);
        Activity mtm = offer(home);
        ((CheckBox) mtm.findViewById(R.id.agree_mtm)).setChecked(true);
        renew(mtm);

        assertEquals("14", Resident.tenancy(JANE).profile.leaseStatusId);
        assertEquals("1600.00", Resident.tenancy(JANE).profile.mTMData.mtmNewRent);
        TestEnv.waitFor(() -> !home.findViewById(R.id.lease_renewal_card).isShown());
    }

    /**
     * Offline, the screen closes at once with the no-connection toast. With the summary loaded
     * from TestEnv.gateway(), both loading and confirming show the error toast and the screen
     * stays open. Back on the server, tapping renew without ticking the agreement only shows a
     * toast and opens no dialog; with it ticked, the rent and status are updated.
     */
    @Test
    public void yieldStarMonthToMonthNeedsANetworkTheSummaryAndTheAgreement() throws Exception {
        ResidentHomeActivity home = Resident.home(MARK);
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored below.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        home.findViewById(R.id.mtm_renew).performClick();
        assertTrue(TestEnv.next(home).isFinishing());
        assertEquals(home.getString(R.string.no_internet_connection_error), ShadowToast.getTextOfLatestToast());

        shadowOf(network).setActiveNetworkInfo(online);
        // A summary lost behind a gateway's HTML page leaves no amount to renew at: both steps say so, nothing is sent.
        home.findViewById(R.id.mtm_renew).performClick();
        // Only the creation of the screen runs with the API pointed at the gateway's URL; the
        // finally block in Resident.api restores the server's URL before any assertion.
        Activity lost = Resident.api(TestEnv.gateway(), () -> TestEnv.next(home));
        TestEnv.waitFor(() -> lost.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        // Cleared so the next wait sees a fresh error toast from confirming, not the one left from
        // loading.
        ShadowToast.reset();
        ((CheckBox) lost.findViewById(R.id.agree_mtm)).setChecked(true);
        lost.findViewById(R.id.renew_mtm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> lost.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(lost.isFinishing());

        Activity mtm = offer(home);
        mtm.findViewById(R.id.renew_mtm).performClick();
        assertEquals(mtm.getString(R.string.agree_not_mtm), ShadowToast.getTextOfLatestToast());
        // Without the agreement ticked, no confirmation dialog is left showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        ((CheckBox) mtm.findViewById(R.id.agree_mtm)).setChecked(true);
        renew(mtm);
        assertEquals("1345.00", Resident.tenancy(MARK).profile.mTMData.mtmNewRent);
        assertEquals("Pending MTM", Resident.tenancy(MARK).profile.leaseStatus);
    }
}
