/*
 * Exercises the rent e-check screen opened from the payments page: paying from a saved account,
 * typing a new account, and the checks and questions that stand before a payment is booked.
 * echeck() opens the screen for an amount, waits for the saved-accounts spinner to be filled and
 * ticks the licence box, and account() fills the form and presses pay. Results are read from the
 * tenancy's payment list in the stub store through last(). Rows a test inserts into the tenancy by
 * hand are removed again at its end.
 */
package net.brilazo.yottatenant.payments;

import static net.brilazo.yottatenant.payments.Tenant.text;
import static net.brilazo.yottatenant.payments.Tenant.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.activities.EcheckPaymentActivity;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.model.BankAccount;
import net.brilazo.yottatenant.model.VerifiedTransactions;
import net.brilazo.yottatenant.stub.TenantStore;

@RunWith(RobolectricTestRunner.class)
public class EcheckPaymentTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Tenant.payments picks e-check and the amount on the payments page; the intent it starts is
     * then launched. The saved accounts load after start, so the spinner must have an adapter
     * before any selection is made.
     */
    private static EcheckPaymentActivity echeck(ResidentHomeActivity home, String amount) {
        Tenant.payments(home, R.id.eCheck, amount);
        EcheckPaymentActivity e = Tenant.start(shadowOf(home).getNextStartedActivity());
        TestEnv.waitFor(() -> ((Spinner) e.findViewById(R.id.saved_accounts)).getAdapter());
        e.findViewById(R.id.license).performClick();
        return e;
    }

    /**
     * Both routing fields get the same value, so only the account confirmation can mismatch; pay
     * is pressed at the end.
     */
    private static void account(EcheckPaymentActivity e, String number, String confirm, String routing) {
        type(e, R.id.bank_name, "Test Bank");
        type(e, R.id.bank_account_number, number);
        type(e, R.id.confirm_bank_account_number, confirm);
        type(e, R.id.aba_routing_number, routing);
        type(e, R.id.confirm_aba_routing_number, routing);
        e.findViewById(R.id.make_payment).performClick();
    }

    /**
     * Payments are appended, so the newest booked one is last.
     */
    private static TenantStore.Payment last(TenantStore.Tenancy t) {
        return t.payments.get(t.payments.size() - 1);
    }

    @Test
    public void aSavedAccountPaysTheRentAndABrokenServerRefusesTheSameAmountAgain() {
        ResidentHomeActivity home = Tenant.jane();
        TenantStore.Tenancy t = Tenant.tenancy(home);
        EcheckPaymentActivity e = echeck(home, "31.25");
        ((Spinner) e.findViewById(R.id.saved_accounts)).setSelection(1);
        TestEnv.waitFor(() -> text(e, R.id.bank_name).equals("Chase Bank"));

        assertEquals("Checking", ((Spinner) e.findViewById(R.id.bank_account_type)).getSelectedItem());
        e.findViewById(R.id.make_payment).performClick();
        Tenant.proceed();
        TestEnv.waitFor(() -> e.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(e).getResultCode());
        // The booked payment carries the saved account's number and bank; amount is a double, so
        // it prints as 31.25.
        assertEquals("ECheck 000123456789 Chase Bank 31.25", last(t).method + " " + last(t).account + " " + last(t).bankName + " " + last(t).amount);

        int payments = t.payments.size();
        EcheckPaymentActivity again = echeck(home, "31.25");
        ((Spinner) again.findViewById(R.id.saved_accounts)).setSelection(1);
        TestEnv.waitFor(() -> text(again, R.id.bank_name).equals("Chase Bank"));
        // A second e-check of the same amount right after the first must book nothing and leave
        // the screen open.
        Tenant.payPastRecentEchecksAgainstBrokenServers(again);
        assertFalse(again.isFinishing());
        assertEquals(payments, t.payments.size());
    }

    /** Recreated with the confirmation, then with the recent e-check question open, the screen closes each and pays nothing. */
    @Test
    public void aRecreatedScreenClosesItsOpenQuestion() {
        ResidentHomeActivity home = Tenant.jane();
        TenantStore.Tenancy t = Tenant.tenancy(home);
        // A hand-made e-check of 27.5 dated now, so the next e-check of 27.50 matches a recent
        // payment.
        TenantStore.Payment recent = new TenantStore.Payment();
        recent.method = "ECheck";
        recent.purpose = "Rent";
        recent.amount = 27.5;
        // Same milliseconds-to-ticks conversion as the deposit dates: ×10000 plus a fixed offset.
        recent.date = System.currentTimeMillis() * 10000 + 621355968000000000L;
        t.payments.add(recent);
        Tenant.payments(home, R.id.eCheck, "27.50");
        // Keeping the controller lets the same screen be recreated within the loop.
        ActivityController<EcheckPaymentActivity> screen = Robolectric.buildActivity(EcheckPaymentActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // First pass leaves the confirmation (total_amount) open; second pass proceeds past it so
        // the recent-payment question (echeck_message) is open; each time, recreation must close
        // it.
        for (int open : new int[]{R.id.total_amount, R.id.echeck_message}) {
            // After recreate, get() returns the new instance, so the form is filled again from
            // scratch.
            EcheckPaymentActivity e = screen.get();
            Spinner accounts = e.findViewById(R.id.saved_accounts);
            TestEnv.waitFor(() -> accounts.getAdapter());
            accounts.setSelection(1);
            TestEnv.waitFor(() -> text(e, R.id.bank_name).equals("Chase Bank"));
            ((CheckBox) e.findViewById(R.id.license)).setChecked(true);
            e.findViewById(R.id.make_payment).performClick();
            if (open == R.id.echeck_message) Tenant.proceed();
            Tenant.dialog(open);
            screen.recreate();
            TestEnv.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.findViewById(open) != null));
        }
        // The hand-added payment is still last, so neither pass booked anything.
        assertEquals(recent, last(t));
        t.payments.remove(recent);
    }

    @Test
    public void anUnverifiedRoutingALikeAccountARepeatedAmountAndAFailingServer() {
        ResidentHomeActivity home = Tenant.jane();
        TenantStore.Tenancy t = Tenant.tenancy(home);
        // A saved account of the tenancy; the numbers typed later differ from it only in the last
        // digit.
        BankAccount own = new BankAccount();
        own.userBankAccountId = 777101;
        own.accountNumber = "55501234";
        own.routingNumber = "021000021";
        own.bankName = "Own Bank";
        own.bankAccountTypeId = 2;
        own.maskedNumber = "XXXX1234";
        t.accounts.add(own);

        EcheckPaymentActivity e = echeck(home, "41.10");
        // Account and confirmation differ in the last digit, which gives the mismatch toast.
        account(e, "55501239", "55501238", "123456789");
        assertEquals(app.getString(R.string.confirm_actual_bank_number_mismatch), ShadowToast.getTextOfLatestToast());
        // A five-digit routing number fails the length check.
        account(e, "55501239", "55501239", "12345");
        assertEquals(app.getString(R.string.aba_routing_length), ShadowToast.getTextOfLatestToast());
        // Ticking save makes the successful payment also add the typed account to the tenancy,
        // checked below as kept.
        e.findViewById(R.id.save_account).performClick();
        // Each get() submits a valid form with routing 123456789, confirms, and waits for the
        // alert saying that routing could not be verified.
        Supplier<AlertDialog> routing = () -> {
            account(e, "55501239", "55501239", "123456789");
            Tenant.proceed();
            return TestEnv.waitFor(() -> {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                return latest != null && latest.isShowing() && String.valueOf(shadowOf(latest).getMessage()).startsWith("The routing number 123456789 could not be verified.") ? latest : null;
            });
        };
        AlertDialog unreachable = routing.get();
        // Accepting the warning while the server is broken gives the error toast; a second
        // submission's warning is then accepted and the payment goes through.
        Tenant.broken(null, () -> {
            unreachable.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestEnv.waitFor(() -> app.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        });
        routing.get().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> e.isFinishing());
        assertEquals("55501239 123456789 41.1", last(t).account + " " + last(t).routing + " " + last(t).amount);
        BankAccount kept = t.accounts.get(t.accounts.size() - 1);
        assertEquals("55501239 Test Bank", kept.accountNumber + " " + kept.bankName);

        EcheckPaymentActivity again = echeck(home, "41.10");
        // A new number with the saved account's routing brings up a list of matching earlier
        // transactions; the row for 55501234 is chosen.
        account(again, "55501235", "55501235", "021000021");
        Tenant.proceed();
        ListView choices = (ListView) Tenant.dialog(R.id.transactionList).findViewById(R.id.transactionList);
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (((VerifiedTransactions) choices.getAdapter().getItem(i)).accountNumber.equals("55501234")) {
                choices.getAdapter().getView(i, null, choices).findViewById(R.id.proceed).performClick();
            }
        }
        // Because 41.10 was just paid, choosing it next raises the repeated-amount question, whose
        // proceed button books the payment from the saved account.
        assertTrue(Tenant.text(Tenant.dialog(R.id.echeck_message).getWindow().getDecorView(), R.id.echeck_message)
                .startsWith("An e-check payment of $41.10 was made on"));
        Tenant.dialog(R.id.echeck_message).findViewById(R.id.proceed_payment).performClick();
        TestEnv.waitFor(() -> again.isFinishing());
        assertEquals("55501234 Own Bank 41.1", last(t).account + " " + last(t).bankName + " " + last(t).amount);

        // With the server down, even a valid form ends in the error toast.
        EcheckPaymentActivity down = echeck(home, "12");
        Tenant.serverDown(() -> {
            account(down, "55501234", "55501234", "021000021");
            Tenant.proceed();
            TestEnv.waitFor(() -> app.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        });
        t.accounts.remove(own);
        t.accounts.remove(kept);
    }

    @Test
    public void withoutTheMasterTableASavedAccountFillsTheFormAndPayingAsksToTryAgain() {
        ResidentHomeActivity home = Tenant.jane();
        // The master table is removed after sign-in, so the saved account still fills the form but
        // paying is refused.
        Tenant.noMasterTable(home);
        EcheckPaymentActivity e = echeck(home, "31.25");
        ((Spinner) e.findViewById(R.id.saved_accounts)).setSelection(1);
        TestEnv.waitFor(() -> text(e, R.id.bank_name).equals("Chase Bank"));
        e.findViewById(R.id.make_payment).performClick();
        assertEquals(app.getString(R.string.unknown_app_state), ShadowToast.getTextOfLatestToast());
    }
}
