/*
 * Robolectric tests of the saved payments screen, reached from the profile menu, act on its rows
 * as a tenant would and check both the screen and the server's record. A test adds a card or bank
 * account straight to the server-side tenancy from Tenant.tenancy, then calls saved(). saved()
 * opens the screen, stores its controller in screen and waits for the requested list, so list()
 * and the recreation test need it to run first. Rows are rebuilt from the adapter on each read.
 * Each delete is a click on the row followed by yes(), which confirms the latest alert.
 */
package net.brilazo.yottatenant.payments;

import static net.brilazo.yottatenant.payments.Tenant.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.activities.LoginActivity;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.activities.SavedPaymentsActivity;
import net.brilazo.yottatenant.adapters.SavedAccountsAdapter;
import net.brilazo.yottatenant.adapters.SavedCreditCardAdapter;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.model.BankAccount;
import net.brilazo.yottatenant.model.CreditCard;
import net.brilazo.yottatenant.stub.TenantStore;
import net.brilazo.yottatenant.utils.PrefManager;

@RunWith(RobolectricTestRunner.class)
public class SavedPaymentsTest {

    /**
     * Application context, used to read the expected message strings and the connectivity service.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Set by saved(). list() reads the activity from it, and after recreate() it points at the new
     * activity. JUnit makes a new test instance per test, so it is never carried from one test to
     * another.
     */
    private ActivityController<SavedPaymentsActivity> screen;

    /** Opens Saved payments from the profile screen's menu and waits for the list with this id. */
    private ListView saved(ResidentHomeActivity home, int list) {
        TestEnv.open(home, NavigationDrawerOptions.PROFILE);
        shadowOf(home).clickMenuItem(R.id.saved_payments);
        // The screen is built from the intent the menu click started, and setup() takes it through
        // create, start and resume.
        screen = Robolectric.buildActivity(SavedPaymentsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        return list(list);
    }

    private ListView list(int list) {
        Activity s = screen.get();
        // The rows arrive after the screen is up, so the lambda yields null until the list's
        // adapter is set. The list is looked up again on each try.
        return TestEnv.waitFor(() -> ((ListView) s.findViewById(list)).getAdapter() != null ? (ListView) s.findViewById(list) : null);
    }

    /**
     * The card goes into the server's own list for the tenancy. The screen therefore finds it on
     * load, and the returned object is the one the server later updates or removes.
     */
    private static CreditCard card(TenantStore.Tenancy t, int id) {
        CreditCard c = new CreditCard();
        c.userCreditCardAccountId = id;
        c.creditCardNumber = "5105105105105100";
        c.maskedNumber = "XXXX-XXXX-XXXX-5100";
        c.expirationMonth = "01";
        c.expirationYear = "2030";
        t.cards.add(c);
        return c;
    }

    private static View row(ListView list, int position) {
        // Each call builds a new row view with no recycled view, so a row read after a change
        // shows the adapter's current data. Views from earlier calls are not refreshed.
        return list.getAdapter().getView(position, null, list);
    }

    private static void yes() {
        AlertDialog d = TestEnv.waitFor(ShadowAlertDialog::getLatestAlertDialog);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is already true, so this only lets waitFor run once before the caller goes
        // on.
        TestEnv.waitFor(() -> true);
    }

    @Test
    public void aSavedCardGetsANewExpiryAndIsDeleted() {
        ResidentHomeActivity home = Tenant.jane();
        TenantStore.Tenancy t = Tenant.tenancy(home);
        CreditCard own = card(t, 777201);
        ListView cards = saved(home, R.id.cards_list);
        // Looked up by id because the tenancy may hold other cards, which would shift the card's
        // row.
        int at = ((SavedCreditCardAdapter) cards.getAdapter()).getPositionForId(777201);
        // The date field joins month "01" and year "2030" with a slash.
        assertEquals("01/2030", text(row(cards, at), R.id.card_date));

        row(cards, at).findViewById(R.id.update_card).performClick();
        // Confirming the update dialog before changing anything gives the no-update toast.
        Tenant.dialog(R.id.cancel_update).findViewById(R.id.update_card).performClick();
        assertEquals("No update found.", ShadowToast.getTextOfLatestToast());
        row(cards, at).findViewById(R.id.update_card).performClick();
        // The dialog is found by its cancel button, and its fields are then read through its
        // window's view tree.
        View update = Tenant.dialog(R.id.cancel_update).getWindow().getDecorView();
        assertEquals("XXXX-XXXX-XXXX-5100", text(update, R.id.card_number));
        update.findViewById(R.id.card_expiry_month).performClick();
        // Month 11 and year 2032 should show as "11/2032" in both the row and the server record.
        Tenant.pickMonth(11, 2032);
        update.findViewById(R.id.update_card).performClick();
        // Right after the click, the latest dialog is the progress dialog the update shows while
        // its request runs.
        ProgressDialog updating = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Updating Card", shadowOf(updating).getMessage());
        // Both conditions are needed, because the row changes only after the reply, and the reply
        // also hides the progress dialog.
        TestEnv.waitFor(() -> !updating.isShowing() && text(row(cards, at), R.id.card_date).equals("11/2032"));
        // The server changed the same object the test added, so its fields show the new expiry.
        assertEquals("11/2032", own.expirationMonth + "/" + own.expirationYear);

        row(cards, at).findViewById(R.id.delete_card).performClick();
        yes();
        // A negative position means the adapter no longer holds the id.
        TestEnv.waitFor(() -> ((SavedCreditCardAdapter) cards.getAdapter()).getPositionForId(777201) < 0);
        assertTrue(t.cards.stream().noneMatch(c -> c.userCreditCardAccountId == 777201));
    }

    @Test
    public void aSavedBankAccountIsDeleted() {
        ResidentHomeActivity home = Tenant.jane();
        TenantStore.Tenancy t = Tenant.tenancy(home);
        BankAccount own = new BankAccount();
        own.userBankAccountId = 777301;
        own.accountNumber = "3330001111";
        own.routingNumber = "021000021";
        own.bankName = "Own Bank";
        own.maskedNumber = "XXXXXX1111";
        t.accounts.add(own);
        ListView accounts = saved(home, R.id.accounts_list);
        int at = ((SavedAccountsAdapter) accounts.getAdapter()).getPositionForId(777301);
        // The bank row reuses the card row's fields. card_number holds the masked account number,
        // and card_date holds the bank name, a space and the routing number.
        assertEquals("XXXXXX1111", text(row(accounts, at), R.id.card_number));
        assertEquals("Own Bank 021000021", text(row(accounts, at), R.id.card_date));

        row(accounts, at).findViewById(R.id.delete_card).performClick();
        yes();
        TestEnv.waitFor(() -> ((SavedAccountsAdapter) accounts.getAdapter()).getPositionForId(777301) < 0);
        // The server's list no longer holds the object the test added.
        assertTrue(!t.accounts.contains(own));
    }

    /** The card dialog closes when the screen is recreated; deletes answered after the screen is gone change nothing on it. */
    @Test
    public void aRecreatedOrClosedScreenEndsItsChangesCleanly() {
        ResidentHomeActivity home = Tenant.jane();
        TenantStore.Tenancy t = Tenant.tenancy(home);
        CreditCard own = card(t, 777203);
        BankAccount account = new BankAccount();
        account.userBankAccountId = 777302;
        account.accountNumber = "3330002222";
        account.routingNumber = "021000021";
        account.bankName = "Own Bank";
        t.accounts.add(account);
        ListView cards = saved(home, R.id.cards_list);
        // Opens the update dialog on the card, which the recreation must then close.
        row(cards, ((SavedCreditCardAdapter) cards.getAdapter()).getPositionForId(777203)).findViewById(R.id.update_card).performClick();
        Tenant.dialog(R.id.cancel_update);
        screen.recreate();
        // Checks every dialog shown so far, since the old dialog stays among them after the
        // recreation.
        TestEnv.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.findViewById(R.id.cancel_update) != null));

        // list() reads screen, which now holds the recreated activity, so these lists are its own.
        ListView again = list(R.id.cards_list), accounts = list(R.id.accounts_list);
        // The server, which answers holding its store, answers both deletes once the screen is gone.
        synchronized (TestEnv.server().store()) {
            // Both deletes are sent while the server is held, so neither is answered before
            // destroy() below.
            row(again, ((SavedCreditCardAdapter) again.getAdapter()).getPositionForId(777203)).findViewById(R.id.delete_card).performClick();
            yes();
            row(accounts, ((SavedAccountsAdapter) accounts.getAdapter()).getPositionForId(777302)).findViewById(R.id.delete_card).performClick();
            yes();
            // The screen is destroyed while both requests are still waiting for their answers.
            screen.pause().stop().destroy();
        }
        TestEnv.answered();
        // Both records are gone on the server, so the deletes took effect even though no screen
        // was left to show them.
        assertFalse(t.cards.contains(own) || t.accounts.contains(account));
    }

    @Test
    public void aCardTheServerNoLongerHasAndNoNetworkAreReported() {
        ResidentHomeActivity home = Tenant.jane();
        TenantStore.Tenancy t = Tenant.tenancy(home);
        CreditCard own = card(t, 777202);
        ListView cards = saved(home, R.id.cards_list);
        int at = ((SavedCreditCardAdapter) cards.getAdapter()).getPositionForId(777202);
        // Removed after the list loaded, so the row stays on screen while the server no longer
        // holds the card.
        t.cards.remove(own);

        row(cards, at).findViewById(R.id.delete_card).performClick();
        yes();
        // The failed delete is reported with the general error string.
        TestEnv.waitFor(() -> app.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        // With no active network, the next delete must not reach the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(cards, at).findViewById(R.id.delete_card).performClick();
        yes();
        // Checked without waiting, because the no-network message is already shown when the
        // confirm click returns.
        assertEquals(app.getString(R.string.no_internet_connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredSessionLogsOutFromSavedPayments() {
        ResidentHomeActivity home = Tenant.jane();
        TestEnv.open(home, NavigationDrawerOptions.PROFILE);
        shadowOf(home).clickMenuItem(R.id.saved_payments);
        // Setting expiry to 0 on the session of the stored token makes the session expired before
        // the screen's first request.
        TestEnv.server().store().sessions.get(PrefManager.getString(app, "TOKEN", "")).expires = 0;
        // Started only now, after the expiry is set, so the screen's loading request meets the
        // expired session.
        Activity saved = Tenant.start(shadowOf(home).getNextStartedActivity());
        // The expired-session alert, among the dialogs shown (the profile's loading dialog too).
        AlertDialog expired = (AlertDialog) TestEnv.waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && d.isShowing() && !(d instanceof ProgressDialog)
                        && app.getString(R.string.authorization_expired).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                .findFirst().orElse(null));
        // Confirming the alert signs the tenant out and opens the login screen.
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent login = TestEnv.waitFor(() -> shadowOf(saved).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen replaces the whole task, so the signed-out home screen under it is gone too.
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masks the flags so that other flags set on the intent do not fail the check.
        assertEquals(cleared, login.getFlags() & cleared);
        assertTrue(saved.isFinishing());
        // The default is true, so this passes only if false was actually stored.
        assertFalse(PrefManager.getBool(app, "IS_LOGGED_IN", true));
    }
}
