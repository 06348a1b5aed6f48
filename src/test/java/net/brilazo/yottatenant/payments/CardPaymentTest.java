/*
 * Robolectric tests of the credit-card payment screen, driven through the Tenant helpers and the
 * stub server store. Each test logs in a seeded tenant, opens payments with the card option and an
 * amount, then starts CreditCardPaymentActivity from the intent the home screen launched. The
 * tests check saved-card filling, expiry picking, the order of the form checks, server and network
 * failures, a missing master table and a missing profile, through toasts, the store's payment
 * list, the balance and the saved cards.
 */
package net.brilazo.yottatenant.payments;

import static net.brilazo.yottatenant.payments.Tenant.text;
import static net.brilazo.yottatenant.payments.Tenant.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.CreditCardPaymentActivity;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.fragments.DashboardFragment;
import net.brilazo.yottatenant.db.DbController;
import net.brilazo.yottatenant.db.DbStoreHelper;
import net.brilazo.yottatenant.model.CreditCard;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.stub.TenantStore;

@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    /**
     * The application context, used to read the expected strings and to reach the connectivity
     * service.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aNewCardWithThePickedExpiryPaysTheRentAndIsSaved() {
        ResidentHomeActivity home = Tenant.jane();
        TenantStore.Tenancy t = Tenant.tenancy(home);
        double balance = TestEnv.server().store().balance(t);
        Tenant.payments(home, R.id.creditCard, "20");
        Intent intent = shadowOf(home).getNextStartedActivity();
        CreditCardPaymentActivity card = Tenant.start(intent);
        Spinner saved = card.findViewById(R.id.saved_cards);
        // The saved-card adapter is filled asynchronously, so the test waits for it before
        // indexing into it.
        TestEnv.waitFor(() -> saved.getAdapter());

        // Item 1 is a saved card with its masked number; item 0 is the blank choice, since
        // selecting it empties the card number.
        assertEquals("XXXX-XXXX-XXXX-1111", ((CreditCard) saved.getAdapter().getItem(1)).maskedNumber);
        saved.setSelection(1);
        TestEnv.waitFor(() -> text(card, R.id.card_number).equals("4111111111111111"));
        assertEquals("08/2030", text(card, R.id.card_expiry_month));
        saved.setSelection(0);
        TestEnv.waitFor(() -> text(card, R.id.card_number).isEmpty());
        type(card, R.id.card_number, "5555555555554444");
        type(card, R.id.card_firstname, "Priyanka");
        card.findViewById(R.id.card_expiry_month).performClick();
        // The picker is opened by clicking the expiry field, and choosing month 8 of 2031 writes
        // "08/2031" in MM/YYYY form.
        Tenant.pickMonth(8, 2031);
        assertEquals("08/2031", text(card, R.id.card_expiry_month));
        type(card, R.id.card_cvv, "321");
        // save_card marks the new card for saving, and license must be ticked or paying stops with
        // license_error.
        card.findViewById(R.id.save_card).performClick();
        card.findViewById(R.id.license).performClick();
        card.findViewById(R.id.make_payment).performClick();
        Dialog confirm = Tenant.dialog(R.id.proceed_payment);
        // An amount of 20 carries a fee of 0.59, so the confirmation shows $ 20.59; the fee is
        // recorded separately on the payment.
        assertEquals("$ 20.59", text(confirm.getWindow().getDecorView(), R.id.total_amount));
        Tenant.proceed();

        TestEnv.waitFor(() -> card.isFinishing());
        assertEquals(app.getString(R.string.succesful_payment), ShadowToast.getTextOfLatestToast());
        TenantStore.Payment p = t.payments.get(t.payments.size() - 1);
        // The typed first name is stored together with a surname that the test never typed.
        assertEquals("Credit Card 4444 20.0 0.59 Priyanka Doe", p.method + " " + p.last4 + " " + p.amount + " " + p.fee + " " + p.nameOnCard);
        // The balance drops by the amount only, 20, not by the 20.59 total.
        assertEquals(balance - 20, TestEnv.server().store().balance(t), 0.001);
        assertTrue(t.cards.stream().anyMatch(c -> c.maskedNumber.endsWith("4444") && c.expirationYear.equals("2031")));
        // Handing RESULT_OK back to home sends it to the dashboard.
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, null);
        TestEnv.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof DashboardFragment);
    }

    @Test
    public void missingFieldsARefusedCardABrokenServerAndNoNetworkGiveTheirMessages() {
        ResidentHomeActivity home = Tenant.jane();
        TenantStore.Tenancy t = Tenant.tenancy(home);
        int payments = t.payments.size();
        Tenant.payments(home, R.id.creditCard, "15");
        CreditCardPaymentActivity card = Tenant.start(shadowOf(home).getNextStartedActivity());
        TestEnv.waitFor(() -> ((Spinner) card.findViewById(R.id.saved_cards)).getAdapter());

        card.findViewById(R.id.make_payment).performClick();
        assertEquals(app.getString(R.string.license_error), ShadowToast.getTextOfLatestToast());
        card.findViewById(R.id.license).performClick();
        card.findViewById(R.id.make_payment).performClick();
        // The checks run in order, license first and then card number, so each fix exposes the
        // next error, with expiry last.
        assertEquals(app.getString(R.string.credit_card_error), ShadowToast.getTextOfLatestToast());
        type(card, R.id.card_number, "4111111111111112");
        type(card, R.id.card_cvv, "123");
        card.findViewById(R.id.make_payment).performClick();
        assertEquals(app.getString(R.string.credit_expiry_month_error), ShadowToast.getTextOfLatestToast());
        card.findViewById(R.id.card_expiry_month).performClick();
        Tenant.pickMonth(1, 2032);
        card.findViewById(R.id.make_payment).performClick();
        Tenant.proceed();
        // A number that passes the form checks is still refused by the server, whose message is
        // shown as is; the screen stays open and no payment is added.
        TestEnv.waitFor(() -> "The credit card number is not valid.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(card.isFinishing());
        assertEquals(payments, t.payments.size());
        for (String page : Tenant.BROKEN) {
            // The toast is reset so an earlier error toast cannot satisfy the wait for the next
            // broken page.
            ShadowToast.reset();
            Tenant.broken(page, () -> {
                card.findViewById(R.id.make_payment).performClick();
                Tenant.proceed();
                TestEnv.waitFor(() -> app.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
            });
        }

        // A null active network makes the app offline; the check only happens after proceeding in
        // the confirmation.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        card.findViewById(R.id.make_payment).performClick();
        Tenant.proceed();
        assertEquals(app.getString(R.string.no_internet_connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheMasterTableASavedCardFillsTheFormAndPayingAsksToTryAgain() {
        ResidentHomeActivity home = Tenant.jane();
        // After Tenant.noMasterTable, a saved card still fills the form, but paying fails with
        // unknown_app_state.
        Tenant.noMasterTable(home);
        Tenant.payments(home, R.id.creditCard, "15");
        CreditCardPaymentActivity card = Tenant.start(shadowOf(home).getNextStartedActivity());
        Spinner saved = card.findViewById(R.id.saved_cards);
        TestEnv.waitFor(() -> saved.getAdapter());

        saved.setSelection(1);
        TestEnv.waitFor(() -> text(card, R.id.card_number).equals("4111111111111111"));
        card.findViewById(R.id.make_payment).performClick();
        assertEquals(app.getString(R.string.unknown_app_state), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAProfileTheScreenClosesWithItsNotice() {
        ResidentHomeActivity home = Tenant.jane();
        Tenant.payments(home, R.id.creditCard, "15");
        Intent intent = shadowOf(home).getNextStartedActivity();
        ((YottaApplication) home.getApplication()).setProfile(null);
        DbStoreHelper.getInstance(new DbController(home).getDefaultDbPath()).getDbService().delete(Profile.class);
        assertTrue(Tenant.start(intent).isFinishing());
        assertEquals(app.getString(R.string.unknown_app_state), ShadowToast.getTextOfLatestToast());
    }
}
