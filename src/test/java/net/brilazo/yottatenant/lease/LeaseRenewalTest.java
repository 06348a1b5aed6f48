/*
 * Robolectric tests of lease renewal: creating a renewal by picking a calendar day or a term on
 * RenewYieldstarActivity, requesting e-signing or signing at the leasing office, and viewing,
 * updating and cancelling a renewal. Resident resets the seeded JANE and MARK leases before each
 * test, opens their home screens, seeds renewals and reads the server's tenancy. The helpers pick
 * a calendar day, wait for the e-sign screen, walk to the lease screen and check failed cancels.
 * Resident.api runs a single step with the API at another URL, such as TestEnv.gateway() for an
 * HTML error page or Resident.nowhere(). Failure tests check that the error toast shows, that the
 * screen stays open and that nothing changed on the server.
 */
package net.brilazo.yottatenant.lease;

import static net.brilazo.yottatenant.lease.Resident.JANE;
import static net.brilazo.yottatenant.lease.Resident.MARK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.LeaseDetailsActivity;
import net.brilazo.yottatenant.activities.LeaseEsignActivity;
import net.brilazo.yottatenant.activities.RenewYieldstarActivity;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.renewal.DayDetails;
import net.brilazo.yottatenant.model.renewal.LeaseTerm;
import net.brilazo.yottatenant.model.renewal.MonthDetails;
import net.brilazo.yottatenant.utils.Utils;
import net.brilazo.yottatenant.views.CalendarCustomView;

@RunWith(RobolectricTestRunner.class)
public class LeaseRenewalTest {

    @Before
    public void seededLeases() {
        // Resetting both leases keeps a renewal made by one test from changing another test's
        // start.
        Resident.reset(JANE);
        Resident.reset(MARK);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Picks the month at the spinner position, then taps the day; returns the day selected. */
    static DayDetails pick(Activity calendar, int month, int day) {
        // pick first waits until the calendar holds a selected day, meaning its data has loaded.
        // It then selects the month and waits until the selected day belongs to that month before
        // it scans the grid.
        Spinner months = calendar.findViewById(R.id.month_tab_spinner);
        CalendarCustomView view = calendar.findViewById(R.id.custom_calendar);
        TestEnv.waitFor(view::getSelectedEvent);
        months.setSelection(month);
        TestEnv.waitFor(() -> view.getSelectedEvent() != null
                && view.getSelectedEvent().monthYear.equals(((MonthDetails) months.getItemAtPosition(month)).monthYear));
        GridView grid = view.findViewById(R.id.calendar_grid);
        Calendar c = Calendar.getInstance();
        // The loop has no bound. It stops at the first cell whose day of month matches, and if
        // none matches, getItem runs past the end.
        for (int i = 0; ; i++) {
            c.setTime((Date) grid.getAdapter().getItem(i));
            if (c.get(Calendar.DATE) == day) {
                shadowOf(grid).performItemClick(i);
                assertEquals(day, view.getSelectedEvent().monthDay);
                return view.getSelectedEvent();
            }
        }
    }

    /** From the lease details screen after a create or update: the e-sign screen opened next. */
    static Activity signers(Activity details, String signer) {
        // The wait for the signer's name makes sure the signer list has loaded before the screen
        // is returned.
        Activity esign = TestEnv.next(details);
        assertTrue(esign instanceof LeaseEsignActivity);
        TestEnv.waitFor(() -> TestEnv.visibleTexts(esign).contains(signer));
        return esign;
    }

    @Test
    public void renewThroughTheCalendarThenSignOnline() {
        ResidentHomeActivity home = Resident.home(JANE);
        TextView renew = home.findViewById(R.id.create_lease);
        // With no renewal yet, the home button reads renew_lease.
        assertEquals(home.getString(R.string.renew_lease), renew.getText().toString());
        renew.performClick();

        Activity calendar = TestEnv.next(home);
        Spinner months = calendar.findViewById(R.id.month_tab_spinner);
        TestEnv.waitFor(months::getAdapter);
        // The test picks the last month offered and its 15th.
        DayDetails day = pick(calendar, months.getCount() - 1, 15);
        assertEquals(String.valueOf(day.leaseTermInMonths), text(calendar, R.id.lease_term));
        calendar.findViewById(R.id.lease_next).performClick();

        Activity details = TestEnv.next(calendar);
        assertEquals(Utils.getDateFromTicks(day.calendarDate, true), text(details, R.id.lease_end_date));
        assertEquals(day.leaseTermInMonths + " Months", text(details, R.id.lease_term));
        // Rent is formatted as "$ %.2f". For example, 1234.5 shows as "$ 1234.50".
        TestEnv.waitFor(() -> TestEnv.visibleTexts(details).contains(String.format(Locale.ENGLISH, "$ %.2f", day.totalRenewalRent)));
        shadowOf(details).clickMenuItem(R.id.create_lease);

        Activity esign = signers(details, "John Doe");
        esign.findViewById(R.id.request_esign).performClick();
        // waitFor returns the digital option once the options dialog shows it.
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog().<android.view.View>findViewById(R.id.esign_digtal)).performClick();
        TestEnv.waitFor(esign::isFinishing);
        assertEquals("The lease has been sent to all applicants for signing.", ShadowToast.getTextOfLatestToast());

        Profile lease = Resident.tenancy(JANE).profile;
        assertEquals(day.calendarDate, lease.renewalEndDate);
        assertEquals(day.totalRenewalRent, lease.renewalRent, 0.01);
        assertTrue(lease.isEsignRequested);
        // Index 1 is the second signer, whose status the e-sign request changed.
        assertEquals("Pending Signing", Resident.tenancy(JANE).signers.get(1).leaseSignStatus);
        // Once the renewal exists, the home button switches to view_lease.
        TestEnv.waitFor(() -> renew.getText().toString().equals(home.getString(R.string.view_lease)));
    }

    @Test
    public void renewThroughYieldStar() {
        ResidentHomeActivity home = Resident.home(MARK);
        home.findViewById(R.id.create_lease).performClick();

        Activity yieldStar = TestEnv.next(home);
        Spinner terms = yieldStar.findViewById(R.id.lease_term);
        TestEnv.waitFor(terms::getAdapter);
        // The first term is the one selected by default, before any pick.
        LeaseTerm first = (LeaseTerm) terms.getSelectedItem();
        assertEquals("15 Months", first.description);
        // Each pick reaches the listener twice, so the first term is estimated twice. Every request is
        // answered and delivered before another term is picked, so no first-term reply lands after the new term's.
        TestEnv.waitFor(() -> TestEnv.visibleTexts(yieldStar).contains(String.format(Locale.ENGLISH, "$ %.2f", first.finalRent)));
        TestEnv.answered();
        // The term is read before selecting it, so its end date and rent can be compared
        // afterwards.
        LeaseTerm term = (LeaseTerm) terms.getItemAtPosition(3);
        terms.setSelection(3);
        TestEnv.waitFor(() -> text(yieldStar, R.id.lease_end_date).equals(Utils.getDateFromTicks(term.endDate, true)));
        TestEnv.waitFor(() -> TestEnv.visibleTexts(yieldStar).contains(String.format(Locale.ENGLISH, "$ %.2f", term.finalRent)));
        shadowOf(yieldStar).clickMenuItem(R.id.create_lease);

        Activity esign = signers(yieldStar, "Mark Smith");
        Profile lease = Resident.tenancy(MARK).profile;
        // Position 3 in the spinner is the 12-month term.
        assertEquals("12 Months", lease.renewalLeaseTerm);
        assertEquals(term.endDate, lease.renewalEndDate);
        assertEquals(term.finalRent, lease.renewalRent, 0.01);

        // Signed at the office, "View lease" opens the YieldStar screen again, where the term is changed.
        TestEnv.waitFor(() -> esign.findViewById(R.id.request_esign).isShown());
        esign.findViewById(R.id.request_esign).performClick();
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog().<android.view.View>findViewById(R.id.esign_leasing)).performClick();
        // The home screen chooses the next screen from the application's profile, so the test
        // waits until that profile records office signing.
        TestEnv.waitFor(() -> ((YottaApplication) home.getApplication()).getProfile().isAgreedtoSignatLeasingOffice);
        home.findViewById(R.id.create_lease).performClick();
        Activity view = TestEnv.next(home);
        // After office signing, View lease for this renewal opens RenewYieldstarActivity again
        // instead of the e-sign screen.
        assertTrue(view instanceof RenewYieldstarActivity);
        Spinner again = view.findViewById(R.id.lease_term);
        TestEnv.waitFor(again::getAdapter);
        LeaseTerm other = (LeaseTerm) again.getItemAtPosition(0);
        again.setSelection(0);
        TestEnv.waitFor(() -> text(view, R.id.lease_end_date).equals(Utils.getDateFromTicks(other.endDate, true)));
        shadowOf(view).clickMenuItem(R.id.update_lease);
        TestEnv.waitFor(() -> Resident.tenancy(MARK).profile.renewalEndDate == other.endDate);
        assertEquals(7, Resident.tenancy(MARK).leaseSourceId);
    }

    @Test
    public void viewUpdateAndCancelARenewal() throws Exception {
        // Resident.renew seeds a calendar renewal for JANE and returns the day it chose.
        DayDetails first = Resident.renew();
        ResidentHomeActivity home = Resident.home(JANE);
        TextView view = home.findViewById(R.id.create_lease);
        assertEquals(home.getString(R.string.view_lease), view.getText().toString());
        view.performClick();

        Activity esign = TestEnv.next(home);
        // The details button is shown only after the e-sign screen has loaded.
        TestEnv.waitFor(() -> esign.findViewById(R.id.show_lease_details).isShown());
        esign.findViewById(R.id.show_lease_details).performClick();
        Activity details = TestEnv.next(esign);
        assertEquals(Utils.getDateFromTicks(first.calendarDate, true), text(details, R.id.lease_end_date));
        // The calendar button gets its listener only after the details screen finishes loading.
        TestEnv.waitFor(() -> details.findViewById(R.id.show_calendar).hasOnClickListeners());
        details.findViewById(R.id.show_calendar).performClick();

        Activity calendar = TestEnv.next(details);
        CalendarCustomView calendarView = calendar.findViewById(R.id.custom_calendar);
        // The calendar opens with the renewal's current day preselected.
        assertEquals(first.calendarDate, TestEnv.waitFor(calendarView::getSelectedEvent).calendarDate);
        // The renewal day's cell hides its price; reused for a priced day it shows that price, for a day of another month none.
        GridView grid = calendarView.findViewById(R.id.calendar_grid);
        // Each cell is built fresh. An INVISIBLE price marks the renewal day, and visible text
        // marks a priced day. Either index stays -1 if no such cell exists.
        int renewal = -1, priced = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView price = grid.getAdapter().getView(i, null, grid).findViewById(R.id.event_id);
            if (price.getVisibility() == View.INVISIBLE) renewal = i;
            else if (price.getText().length() > 0) priced = i;
        }
        View cell = grid.getAdapter().getView(renewal, null, grid);
        // The renewal cell is reused as convertView, so a priced day must set its price back to
        // VISIBLE.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(priced, cell, grid).findViewById(R.id.event_id).getVisibility());
        // The last cell, a day of another month, shows an empty price even in a reused cell.
        assertEquals("", ((TextView) grid.getAdapter().getView(grid.getAdapter().getCount() - 1, cell, grid).findViewById(R.id.event_id)).getText().toString());
        // The test moves the renewal to the 10th of the month at spinner position 1.
        DayDetails day = pick(calendar, 1, 10);
        calendar.findViewById(R.id.lease_next).performClick();
        Activity changed = TestEnv.next(calendar);
        shadowOf(changed).clickMenuItem(R.id.update_lease);

        Activity esignAgain = signers(changed, "John Doe");
        assertEquals(day.calendarDate, Resident.tenancy(JANE).profile.renewalEndDate);
        esignAgain.findViewById(R.id.show_lease_details).performClick();
        Activity cancel = TestEnv.next(esignAgain);
        assertEquals(Utils.getDateFromTicks(day.calendarDate, true), text(cancel, R.id.lease_end_date));
        shadowOf(cancel).clickMenuItem(R.id.cancel_lease);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(cancel::isFinishing);

        assertEquals(cancel.getString(R.string.cancelled_lease_successfully), ShadowToast.getTextOfLatestToast());
        // Cancelling clears the renewal id on the server.
        assertNull(Resident.tenancy(JANE).profile.renewalLeaseId);
        TestEnv.waitFor(() -> view.getText().toString().equals(home.getString(R.string.renew_lease)));
    }

    @Test
    public void askToSignAtTheLeasingOffice() throws Exception {
        // Resident.renew seeds a renewal first, so the button opens the e-sign screen.
        Resident.renew();
        ResidentHomeActivity home = Resident.home(JANE);
        home.findViewById(R.id.create_lease).performClick();

        Activity esign = TestEnv.next(home);
        assertTrue(esign instanceof LeaseEsignActivity);
        TestEnv.waitFor(() -> esign.findViewById(R.id.request_esign).isShown());
        // Behind a gateway that answers with an HTML page, either request says so and the screen stays.
        for (int choice : new int[]{R.id.esign_digtal, R.id.esign_leasing}) {
            // The toast is reset so that a toast from the earlier loop pass cannot satisfy the
            // wait.
            ShadowToast.reset();
            esign.findViewById(R.id.request_esign).performClick();
            View option = TestEnv.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(choice));
            // Only the request that this click starts goes to the gateway, and the URL is restored
            // afterwards.
            Resident.api(TestEnv.gateway(), option::performClick);
            TestEnv.waitFor(() -> esign.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        }
        assertFalse(esign.isFinishing());
        esign.findViewById(R.id.request_esign).performClick();
        Dialog options = TestEnv.waitFor(ShadowDialog::getLatestDialog);
        // The digital option is still offered after both failures.
        assertTrue(options.findViewById(R.id.esign_digtal).isShown());
        options.findViewById(R.id.esign_leasing).performClick();
        TestEnv.waitFor(esign::isFinishing);

        assertEquals(esign.getString(R.string.lease_sign_office), ShadowToast.getTextOfLatestToast());
        assertTrue(Resident.tenancy(JANE).profile.isAgreedtoSignatLeasingOffice);
        // Choosing the office sets the office flag and leaves the e-sign request off.
        assertFalse(Resident.tenancy(JANE).profile.isEsignRequested);
        TestEnv.waitFor(() -> ((YottaApplication) home.getApplication()).getProfile().isAgreedtoSignatLeasingOffice);
        home.findViewById(R.id.create_lease).performClick();
        // For a calendar renewal marked for office signing, View lease opens LeaseDetailsActivity.
        assertTrue(TestEnv.next(home) instanceof LeaseDetailsActivity);
    }

    /** From "View lease" on the home screen through the signers to the lease screen, whose first requests go to url. */
    static Activity leaseScreen(ResidentHomeActivity home, String url) {
        home.findViewById(R.id.create_lease).performClick();
        Activity esign = TestEnv.next(home);
        TestEnv.waitFor(() -> esign.findViewById(R.id.show_lease_details).isShown());
        esign.findViewById(R.id.show_lease_details).performClick();
        // Only the requests that the lease screen starts while it opens use url.
        return Resident.api(url, () -> TestEnv.next(esign));
    }

    /** Confirms the cancel-lease alert with the app's API at url; waits for the error and checks nothing was cancelled. */
    static void cancelFails(Activity lease, String url, String email) {
        // The toast is cleared so that the wait below sees only this cancel's error.
        ShadowToast.reset();
        shadowOf(lease).clickMenuItem(R.id.cancel_lease);
        View yes = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        // The alert calls its listener from the main looper, so the request starts while it is idled.
        Resident.api(url, () -> yes.performClick() && TestEnv.waitFor(() -> true));
        TestEnv.waitFor(() -> lease.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        // The confirm alert is dismissed even though the request failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(lease.isFinishing());
        // The renewal still exists on the server, so nothing was cancelled.
        assertNotNull(Resident.tenancy(email).profile.renewalLeaseId);
    }

    /** Opening the toolbar's overflow prepares the menu again: the lease menu's three items stay three. */
    static void menuOnce(Activity lease) {
        Toolbar toolbar = lease.findViewById(R.id.activity_main_toolbar);
        // The overflow is opened twice so that the menu is prepared more than once.
        for (int i = 0; i < 2; i++) {
            assertTrue(toolbar.showOverflowMenu());
            TestEnv.waitFor(() -> true);
            toolbar.hideOverflowMenu();
        }
        // If each prepare added items again, the count would exceed three.
        assertEquals(3, toolbar.getMenu().size());
    }

    @Test
    public void failedRequestsOnTheLeaseDetailsSaySo() throws Exception {
        Resident.renew();
        // Both the lease screen's opening requests and the first failed cancel go to this URL.
        String nowhere = Resident.nowhere();
        Activity details = leaseScreen(Resident.home(JANE), nowhere);
        // Without an estimate the error shows and the calendar still opens.
        TestEnv.waitFor(() -> details.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(details.findViewById(R.id.show_calendar).hasOnClickListeners());
        menuOnce(details);
        cancelFails(details, nowhere, JANE);
        // The second cancel fails with an HTML page instead.
        cancelFails(details, TestEnv.gateway(), JANE);
    }

    @Test
    public void failedRequestsOnTheYieldStarScreenSaySo() throws Exception {
        // Resident.renewYieldStar seeds a term-based renewal for MARK.
        Resident.renewYieldStar();
        Activity yieldStar = leaseScreen(Resident.home(MARK), TestEnv.gateway());
        TestEnv.waitFor(() -> yieldStar.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        menuOnce(yieldStar);
        // No term came: update asks for one.
        shadowOf(yieldStar).clickMenuItem(R.id.update_lease);
        assertEquals(yieldStar.getString(R.string.no_valid_term), ShadowToast.getTextOfLatestToast());
        // Both failure kinds are checked on this screen too.
        cancelFails(yieldStar, Resident.nowhere(), MARK);
        cancelFails(yieldStar, TestEnv.gateway(), MARK);
    }

    @Test
    public void aRenewalNeedsANetworkAndAnOpenOffer() throws Exception {
        ResidentHomeActivity home = Resident.home(JANE);
        home.findViewById(R.id.create_lease).performClick();
        // On the first try, the renew screen's requests hit the gateway, so an error toast shows.
        Activity lost = Resident.api(TestEnv.gateway(), () -> TestEnv.next(home));
        TestEnv.waitFor(() -> lost.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        home.findViewById(R.id.create_lease).performClick();
        Activity calendar = TestEnv.next(home);
        // next needs a selected day, so the test waits until one is chosen.
        TestEnv.waitFor(((CalendarCustomView) calendar.findViewById(R.id.custom_calendar))::getSelectedEvent);
        calendar.findViewById(R.id.lease_next).performClick();
        Activity details = TestEnv.next(calendar);

        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no network, create is refused at once with no request.
        shadowOf(network).setActiveNetworkInfo(null);
        shadowOf(details).clickMenuItem(R.id.create_lease);
        assertEquals(home.getString(R.string.no_internet_connection_error), ShadowToast.getTextOfLatestToast());

        shadowOf(network).setActiveNetworkInfo(online);
        // The server gets a renewal in the meantime, so the next create is refused with the
        // server's message.
        Resident.renew();
        shadowOf(details).clickMenuItem(R.id.create_lease);
        TestEnv.waitFor(() -> "A renewal has already been created for this lease.".equals(ShadowToast.getTextOfLatestToast()));
        // After that refusal, the details screen stays open.
        assertFalse(details.isFinishing());
    }
}
