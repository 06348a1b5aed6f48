/*
 * Robolectric tests of the resident's ledger and statements screens, checked against the data held
 * by TestEnv's server. They cover the ledger pager by month, opening a statement as a PDF,
 * paperless enrollment and how it persists, year pages of statements, and the error toasts shown
 * when the server refuses a request or no network is active. The helpers page, statements and tap
 * wait for adapters that fill in the background, or confirm a dialog, so each test reads views
 * only after their data has arrived. Results are compared with the server's stored tenancy through
 * Resident.tenancy.
 */
package net.brilazo.yottatenant.lease;

import static net.brilazo.yottatenant.lease.Resident.JANE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.fragments.LedgerFragment;
import net.brilazo.yottatenant.fragments.YubsDetailsFragment;
import net.brilazo.yottatenant.model.AccountTransaction;
import net.brilazo.yottatenant.model.YubsDetails;
import net.brilazo.yottatenant.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class LedgerStatementsTest {

    /**
     * Runs before every test. It grants storage reads and writes on the application shadow and
     * puts Jane's lease back to its seeded state, so each test starts from the same server data in
     * whatever order JUnit runs them.
     */
    @Before
    public void storageAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Resident.reset(JANE);
    }

    /** "MMMM yyyy" of the month n months from now (UTC, as the server keeps periods). */
    static String month(int n) {
        // The month is computed in UTC with English month names, so the title matches the server's
        // period labels whatever the device's zone or locale. The day is pinned to the first
        // before shifting, so only the month and year move. For n = -1 it gives the previous
        // month, and from January that also moves the year back by one.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(Calendar.DATE, 1);
        c.add(Calendar.MONTH, n);
        SimpleDateFormat f = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
        f.setTimeZone(c.getTimeZone());
        return f.format(c.getTime());
    }

    /**
     * Finds the pager's child fragment by the android:switcher:<pager id>:<position> tag, the form
     * androidx's FragmentPagerAdapter gives its pages. It polls through TestEnv.waitFor until that
     * page has a view whose list has an adapter; returning null keeps the wait going.
     */
    static ListView page(LedgerFragment ledger, int position) {
        return TestEnv.waitFor(() -> {
            Fragment f = ledger.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.ledger_view_pager + ":" + position);
            ListView list = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.ledger_details_list);
            return list != null && list.getAdapter() != null ? list : null;
        });
    }

    /**
     * The list view exists as soon as the fragment view does, but its adapter is filled later.
     * This waits for at least one statement row, so callers can read item 0 directly.
     */
    static ListView statements(YubsDetailsFragment yubs) {
        ListView list = yubs.getView().findViewById(R.id.yubs_details_list);
        TestEnv.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Mimics a user press around the click, then confirms the dialog the toggle raises by pressing
     * its positive button.
     */
    static void tap(SwitchCompat toggle) {
        toggle.setPressed(true);
        toggle.performClick();
        toggle.setPressed(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The pager opens on its last page, the current month, whose footer total must equal the
     * store's balance formatted by Utils.getSpannableText. The page before it is last month, whose
     * first row is a rent charge; clicking it expands the row to show its CHG- document number.
     */
    @Test
    public void readTheLedgerByPeriod() {
        ResidentHomeActivity home = Resident.home(JANE);
        LedgerFragment ledger = TestEnv.open(home, NavigationDrawerOptions.LEDGER);
        ViewPager pager = ledger.getView().findViewById(R.id.ledger_view_pager);
        // The last index is the page count minus one; for example, a pager with 12 pages gives 11.
        int last = TestEnv.waitFor(pager::getAdapter).getCount() - 1;
        assertEquals(last, pager.getCurrentItem());
        assertEquals(month(0), pager.getAdapter().getPageTitle(last));
        assertTrue(TestEnv.visibleTexts(home).contains(month(0)));
        ListView now = page(ledger, last);
        double balance = TestEnv.server().store().balance(Resident.tenancy(JANE));
        // The total sits in the page's parent layout, not inside the list.
        assertEquals(Utils.getSpannableText(balance).toString(),
                ((TextView) ((View) now.getParent()).findViewById(R.id.total_ledger_cost)).getText().toString());

        pager.setCurrentItem(last - 1);
        assertEquals(month(-1), pager.getAdapter().getPageTitle(last - 1));
        ListView before = page(ledger, last - 1);
        AccountTransaction rent = (AccountTransaction) before.getAdapter().getItem(0);
        assertEquals("Rent", rent.description);
        // The row is built again with getView after the click instead of reusing the clicked view,
        // so the expanded state must be kept by the adapter rather than by the view.
        before.getAdapter().getView(0, null, before).performClick();
        View row = before.getAdapter().getView(0, null, before);
        assertTrue(row.findViewById(R.id.transaction_details).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) row.findViewById(R.id.ledger_doc)).getText().toString().endsWith(rent.documentNumber));
        assertTrue(rent.documentNumber.startsWith("CHG-"));
    }

    /**
     * Taps the attachment on the newest statement, which must be last month's, and expects a VIEW
     * intent for application/pdf on a content URI under the app's package authority. Reading that
     * URI must give bytes that start with the %PDF header and contain the statement's description.
     */
    @Test
    public void openAStatementAsPdf() throws Exception {
        ResidentHomeActivity home = Resident.home(JANE);
        ListView list = statements(TestEnv.open(home, NavigationDrawerOptions.YUBS));
        YubsDetails latest = (YubsDetails) list.getAdapter().getItem(0);
        assertEquals("Statement for " + month(-1), latest.description);
        list.getAdapter().getView(0, null, list).findViewById(R.id.attach_file).performClick();

        Intent viewer = TestEnv.waitFor(() -> shadowOf(home).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("net.brilazo.yottatenant", viewer.getData().getAuthority());
        try (InputStream in = home.getContentResolver().openInputStream(viewer.getData())) {
            // ISO-8859-1 maps each byte to exactly one char, so binary PDF bytes pass through the
            // String conversion unchanged for the text checks below.
            String pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(pdf.startsWith("%PDF"));
            assertTrue(pdf.contains(latest.description));
        }
    }

    /**
     * Enrolls and then cancels paperless statements, checking the switch, the toast and the server
     * profile each time. Finally it checks that the switch is hidden when no profile exists.
     */
    @Test
    public void signUpForAndCancelPaperlessStatements() {
        ResidentHomeActivity home = Resident.home(JANE);
        YubsDetailsFragment yubs = TestEnv.open(home, NavigationDrawerOptions.YUBS);
        SwitchCompat paperless = yubs.getView().findViewById(R.id.enroll_paperless);
        assertFalse(paperless.isChecked());

        tap(paperless);
        // The toast appears only after the server answers, so the switch state and the stored
        // profile are checked after this wait.
        TestEnv.waitFor(() -> "You are now enrolled in paperless statements.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(paperless.isChecked());
        assertTrue(Resident.tenancy(JANE).profile.enrollmentStatus);

        // As after a restart, the app holds no profile: the statements screen reads the stored one.
        ((YottaApplication) home.getApplication()).setProfile(null);
        SwitchCompat again = TestEnv.<YubsDetailsFragment>open(home, NavigationDrawerOptions.YUBS).getView().findViewById(R.id.enroll_paperless);
        assertTrue(again.isChecked());
        tap(again);
        TestEnv.waitFor(() -> "You are no longer enrolled in paperless statements.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isChecked());
        assertFalse(Resident.tenancy(JANE).profile.enrollmentStatus);

        // With no profile held or stored yet (a first sign-in still loading), enrollment is not offered.
        ((YottaApplication) home.getApplication()).setProfile(null);
        ProfileController stored = new ProfileController(home);
        // Removes the profile that ProfileController stored locally, so neither memory nor storage
        // holds one.
        stored.deleteProfile(stored.getProfile());
        assertFalse(TestEnv.<YubsDetailsFragment>open(home, NavigationDrawerOptions.YUBS).getView().findViewById(R.id.enroll_paperless).isShown());
    }

    /**
     * Opens the following year's page first; it has no statements and shows the empty view. It
     * then opens this year's page, where every item must belong to that year. Detaching and
     * reattaching rebuilds the view, and the list must fill again to the same count, neither empty
     * nor doubled.
     */
    @Test
    public void aYearsPageListsThatYearsStatementsEachTimeItIsShown() {
        ResidentHomeActivity home = Resident.home(JANE);
        // The year is the last four characters of month(-1). That matches the newest statement,
        // which openAStatementAsPdf expects to be last month's.
        int year = Integer.parseInt(month(-1).substring(month(-1).length() - 4));
        FragmentManager fm = home.getSupportFragmentManager();
        Fragment next = YubsDetailsFragment.getInstance(year + 1, String.valueOf(year + 1));
        fm.beginTransaction().replace(R.id.home_container, next).commitNow();
        TestEnv.waitFor(() -> next.getView().findViewById(R.id.no_data_view).isShown());

        YubsDetailsFragment page = (YubsDetailsFragment) YubsDetailsFragment.getInstance(year, String.valueOf(year));
        fm.beginTransaction().replace(R.id.home_container, page).commitNow();
        ListView list = statements(page);
        int count = list.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            // Integer division by 100 drops the last two digits, so each periodId must begin with
            // the page's year.
            assertEquals(year, ((YubsDetails) list.getAdapter().getItem(i)).periodId / 100);
        }
        // A pager detaches the page it leaves and attaches it again on return, with a new view.
        fm.beginTransaction().detach(page).commitNow();
        fm.beginTransaction().attach(page).commitNow();
        assertEquals(count, statements(page).getAdapter().getCount());
    }

    /**
     * First the server refuses enrollment: the toggle's request ends in the generic error toast
     * and the profile stays unenrolled. Then, with no active network, both opening a statement and
     * opening the ledger show the no-connection toast.
     */
    @Test
    public void refusedOrOfflineRequestsSaySo() {
        ResidentHomeActivity home = Resident.home(JANE);
        YubsDetailsFragment yubs = TestEnv.open(home, NavigationDrawerOptions.YUBS);
        ListView list = statements(yubs);
        // Takes the same lock on the store that Resident.reset uses, so the flag does not change
        // in the middle of the server's handling of a request.
        synchronized (TestEnv.server().store()) {
            Resident.tenancy(JANE).profile.isAllowedToSubscribeForPaperless = false;
        }
        tap(yubs.getView().findViewById(R.id.enroll_paperless));
        TestEnv.waitFor(() -> home.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Resident.tenancy(JANE).profile.enrollmentStatus);

        // A null active network makes the app report no connection.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.getAdapter().getView(0, null, list).findViewById(R.id.attach_file).performClick();
        // The toast is checked without waiting, so the no-connection message is shown directly on
        // the click.
        assertEquals(home.getString(R.string.no_internet_connection_error), ShadowToast.getTextOfLatestToast());
        // Clears the toast log so the next assertion sees the toast raised by opening the ledger,
        // not the one just checked.
        ShadowToast.reset();
        TestEnv.open(home, NavigationDrawerOptions.LEDGER);
        assertEquals(home.getString(R.string.no_internet_connection_error), ShadowToast.getTextOfLatestToast());
    }
}
