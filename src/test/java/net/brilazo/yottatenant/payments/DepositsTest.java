/*
 * Drives the resident's deposit screens against the stub server store: it opens the account-info
 * page, checks the deposit list, ledger and totals against the tenancy data, and pays chosen
 * deposits by card and by e-check. The helpers run in a fixed order. own() puts a deposit into the
 * tenancy before deposits() opens the page and waits for both lists. pay() then ticks that deposit
 * in the payment dialog and returns the intent for the card or e-check screen, which Tenant.start
 * launches. Expected amounts are recomputed from the same store the screen reads, and the payment
 * tests also walk through refusals: bad input, broken servers and a missing master table.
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
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.activities.CreditCardDepositActivity;
import net.brilazo.yottatenant.activities.EcheckDepositActivity;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.model.DepositListTransactions;
import net.brilazo.yottatenant.stub.TenantStore;
import net.brilazo.yottatenant.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class DepositsTest {

    /**
     * Application context, used only to resolve string resources so toasts can be compared with
     * the exact text the app shows.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Expected total due: for every deposit of the tenancy, its amount minus what the store
     * records as paid against its term id. For example, a 120 deposit with nothing paid adds 120,
     * and after being paid in full it adds 0, which is why the card test can wait for the shown
     * total to match this again after paying.
     */
    private static double due(TenantStore.Tenancy t) {
        double due = 0;
        for (TenantStore.Deposit d : t.deposits) due += d.depositAmount - TestEnv.server().store().paid(t, d.depositTermId);
        return due;
    }

    /**
     * Both lists are filled only after their data arrives, so this blocks until each has an
     * adapter; assertions made earlier would count empty lists.
     */
    private static View deposits(ResidentHomeActivity home) {
        View v = TestEnv.open(home, NavigationDrawerOptions.ACCOUNTINFO).getView();
        TestEnv.waitFor(() -> ((ListView) v.findViewById(R.id.deposit_list)).getAdapter() != null
                && ((ListView) v.findViewById(R.id.deposit_ledger_list)).getAdapter() != null);
        return v;
    }

    /** Adds a deposit of this test's own, due a month ago, to the signed-in tenancy. */
    private static TenantStore.Deposit own(ResidentHomeActivity home, String id, String description, double amount) {
        TenantStore.Deposit d = new TenantStore.Deposit();
        // One id serves as both deposit id and term id, so the store's paid(t, id) lookups in the
        // tests find this deposit.
        d.depositId = d.depositTermId = id;
        d.transactionCode = "OWNDEP";
        d.depositTransactionCodeId = "29";
        d.depositDescription = description;
        d.depositAmount = amount;
        // The 30L keeps the arithmetic in long, since 30 × 86,400,000 = 2,592,000,000 ms would
        // overflow an int. The milliseconds are then scaled ×10000 to 100-nanosecond ticks and
        // shifted by a fixed offset, the same conversion used for payment dates in
        // EcheckPaymentTest.
        d.dueDate = (System.currentTimeMillis() - 30L * 86400000) * 10000 + 621355968000000000L;
        // Changes the tenancy data directly, so callers invoke this before deposits() loads the
        // page; otherwise the new row would not be listed.
        Tenant.tenancy(home).deposits.add(d);
        return d;
    }

    /** Opens the payment dialog, ticks the deposit, picks the method and continues; returns the intent sent. */
    private static Intent pay(ResidentHomeActivity home, View deposits, String description, int method) {
        // The dialog is looked up by its continue button, so this helper finds it whether or not
        // an earlier dialog was dismissed.
        deposits.findViewById(R.id.deposit_payment).performClick();
        Dialog d = Tenant.dialog(R.id.continue_deposit);
        // The settings (fees, methods) have arrived once their progress dialog is gone.
        TestEnv.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(x -> x instanceof ProgressDialog && x.isShowing()));
        ListView list = d.findViewById(R.id.deposits_list);
        // Ticks every row whose description matches exactly; with no match, as with "none",
        // nothing is ticked and continuing is refused. Each getView(i, null, list) builds a fresh
        // row, so the tick has to reach the adapter's per-deposit state for the continue step to
        // see it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((DepositListTransactions) list.getAdapter().getItem(i)).depositDescription.equals(description)) {
                ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.deposit_selection)).setChecked(true);
            }
        }
        // method is the view id of the card or e-check option; it is chosen after ticking and
        // before continuing, as a user would.
        d.findViewById(method).performClick();
        d.findViewById(R.id.continue_deposit).performClick();
        // Yields null when continuing started no activity, which the no-deposit case asserts.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void depositsAndTheLedgerShowWhatIsDueAndWhatWasPaid() {
        ResidentHomeActivity home = Tenant.jane();
        TenantStore.Tenancy t = Tenant.tenancy(home);
        View v = deposits(home);

        // The shown total must equal due() formatted by the same money formatter the screen uses.
        assertEquals(Utils.getSpannableText(due(t)).toString(), text(v, R.id.deposit_list_totaldue));
        assertEquals(t.deposits.size(), ((ListView) v.findViewById(R.id.deposit_list)).getAdapter().getCount());
        assertEquals(t.depositLedger.size(), ((ListView) v.findViewById(R.id.deposit_ledger_list)).getAdapter().getCount());
        // Ledger balance is money in minus money out summed over every ledger entry.
        double balance = t.depositLedger.stream().mapToDouble(e -> e.depositIn - e.depositOut).sum();
        assertEquals(Utils.getSpannableText(balance).toString(), text(v, R.id.deposit_ledger_balance));
        assertTrue(TestEnv.visibleTexts(home).contains("Security Deposit"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.deposit_payment).getVisibility());
    }

    @Test
    public void aDepositPaidByCardIsBookedAndTheListReloads() {
        ResidentHomeActivity home = Tenant.jane();
        TenantStore.Tenancy t = Tenant.tenancy(home);
        own(home, "91", "Storage Deposit", 120);
        View v = deposits(home);
        // The current balance is captured before paying, because the booked payment's due field is
        // later compared with it.
        String dueNow = text(v, R.id.deposit_curr_balance);
        Intent intent = pay(home, v, "Storage Deposit", R.id.deposit_card);
        // A fee of 3.54 on 120 agrees with 2.95% of the amount, the same rate that gives 2.95 on
        // 100 in PaymentsScreenTest.
        assertEquals(3.54, intent.getDoubleExtra("processing_fee", 0), 0.001);
        CreditCardDepositActivity card = Tenant.start(intent);

        type(card, R.id.card_lastname, "Varga-Lindt");
        type(card, R.id.deposit_card_number, "4111111111111111");
        type(card, R.id.card_cvv, "123");
        card.findViewById(R.id.card_expiry_month).performClick();
        // Opening the expiry picker and choosing a month and year sets the card's expiry.
        Tenant.pickMonth(3, 2031);
        card.findViewById(R.id.license).performClick();
        card.findViewById(R.id.make_payment).performClick();
        // The confirmation shows amount plus fee: 120 + 3.54 = 123.54.
        assertEquals("$ 123.54", text(Tenant.dialog(R.id.proceed_payment).getWindow().getDecorView(), R.id.total_amount));
        Tenant.proceed();
        TestEnv.waitFor(() -> card.isFinishing());

        assertEquals(app.getString(R.string.succesful_payment), ShadowToast.getTextOfLatestToast());
        // The whole 120 is booked against term 91, so its due drops to zero.
        assertEquals(120, TestEnv.server().store().paid(t, "91"), 0.001);
        TenantStore.Payment p = t.payments.get(t.payments.size() - 1);
        // The name on card starts with a first name the test never types, followed by the typed
        // last name, and the booked due equals the balance shown before paying.
        assertEquals(dueNow + " Jane Varga-Lindt", Utils.getSpannableText(p.due) + " " + p.nameOnCard);
        // Hands the card screen's result code back to the home activity; the deposit total must
        // then catch up with the store's new due.
        shadowOf(home).receiveResult(intent, shadowOf(card).getResultCode(), null);
        TestEnv.waitFor(() -> text(v, R.id.deposit_list_totaldue).equals(Utils.getSpannableText(due(t)).toString()));
    }

    /** Mark's unit at Cedar Park Lofts, whose e-check fee is a flat 1.00. */
    @Test
    public void aDepositPaidByEcheckIsBookedWithTheFlatFeeAndABrokenServerRefusesItAgain() {
        ResidentHomeActivity home = TestEnv.home(Tenant.MARK, "Renter#2024", 1);
        TenantStore.Tenancy t = Tenant.tenancy(home);
        own(home, "92", "Locker Deposit", 60);
        Intent intent = pay(home, deposits(home), "Locker Deposit", R.id.deposit_echeck);
        EcheckDepositActivity e = Tenant.start(intent);

        ((EditText) e.findViewById(R.id.bank_account_number)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(app.getString(R.string.bank_number_error), ShadowToast.getTextOfLatestToast());
        ((EditText) e.findViewById(R.id.aba_routing_number)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(app.getString(R.string.bank_number_error), ShadowToast.getTextOfLatestToast());
        bank(e);
        e.findViewById(R.id.make_payment).performClick();
        // Deposit plus flat fee: 60 + 1.00 = 61.00.
        assertEquals("$ 61.00", text(Tenant.dialog(R.id.proceed_payment).getWindow().getDecorView(), R.id.total_amount));
        Tenant.proceed();
        TestEnv.waitFor(() -> e.isFinishing());

        assertEquals(app.getString(R.string.deposit_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        assertEquals(60, TestEnv.server().store().paid(t, "92"), 0.001);
        TenantStore.Payment p = t.payments.get(t.payments.size() - 1);
        // last4 is taken from the typed account 44400321, and the fee is the flat 1.0 rather than
        // a share of the amount.
        assertEquals("ECheck Deposit 0321 1.0", p.method + " " + p.purpose + " " + p.last4 + " " + p.fee);

        // The count before the retry shows whether the refused attempt booked anything.
        int payments = t.payments.size();
        // Reusing the same intent replays the same deposit payment.
        EcheckDepositActivity again = Tenant.start(intent);
        bank(again);
        Tenant.payPastRecentEchecksAgainstBrokenServers(again);
        assertFalse(again.isFinishing());
        assertEquals(payments, t.payments.size());
        // With the master table gone, pressing pay is refused at once with the unknown-state
        // toast.
        Tenant.noMasterTable(home);
        Tenant.start(intent).findViewById(R.id.make_payment).performClick();
        assertEquals(app.getString(R.string.unknown_app_state), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fills matching account and routing pairs so both confirmations pass, then ticks the licence
     * box.
     */
    private static void bank(EcheckDepositActivity e) {
        type(e, R.id.bank_name, "Test Bank");
        type(e, R.id.bank_account_number, "44400321");
        type(e, R.id.confirm_bank_account_number, "44400321");
        type(e, R.id.aba_routing_number, "021000021");
        type(e, R.id.confirm_aba_routing_number, "021000021");
        e.findViewById(R.id.license).performClick();
    }

    @Test
    public void noDepositChosenACardTheServerRefusesABrokenServerAndNoMasterTable() {
        ResidentHomeActivity home = Tenant.jane();
        TenantStore.Tenancy t = Tenant.tenancy(home);
        own(home, "93", "Gate Deposit", 40);
        View v = deposits(home);
        // "none" matches no row, so continuing starts no activity and toasts that no deposit was
        // selected.
        assertEquals(null, pay(home, v, "none", R.id.deposit_card));
        assertEquals(app.getString(R.string.no_deposit_selected), ShadowToast.getTextOfLatestToast());

        // The selection dialog is still open after the refusal, so it is fetched again here.
        Dialog d = Tenant.dialog(R.id.continue_deposit);
        // A row view recycled for another deposit shows that deposit's own choice.
        ListView list = d.findViewById(R.id.deposits_list);
        // Row 0 is ticked, then its view is passed as convertView for row 1 and must show row 1
        // unticked, then handed back to row 0 and show it ticked again.
        View row = list.getAdapter().getView(0, null, list);
        ((CheckBox) row.findViewById(R.id.deposit_selection)).setChecked(true);
        assertFalse(((CheckBox) list.getAdapter().getView(1, row, list).findViewById(R.id.deposit_selection)).isChecked());
        assertTrue(((CheckBox) list.getAdapter().getView(0, row, list).findViewById(R.id.deposit_selection)).isChecked());
        // Dismissed so pay() opens a fresh dialog.
        d.dismiss();
        Intent intent = pay(home, v, "Gate Deposit", R.id.deposit_card);
        CreditCardDepositActivity card = Tenant.start(intent);
        type(card, R.id.deposit_card_number, "4111111111111111");
        // A two-digit CVV still lets the payment reach confirmation; the refusal toast arrives
        // later, the screen stays open and nothing is booked against term 93.
        type(card, R.id.card_cvv, "12");
        card.findViewById(R.id.card_expiry_month).performClick();
        Tenant.pickMonth(3, 2031);
        card.findViewById(R.id.license).performClick();
        card.findViewById(R.id.make_payment).performClick();
        Tenant.proceed();
        TestEnv.waitFor(() -> "The CVV is not valid.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(card.isFinishing());
        assertEquals(0, TestEnv.server().store().paid(t, "93"), 0.001);
        // Retries under each of the first two BROKEN settings; resetting toasts first ensures the
        // error toast awaited comes from this attempt.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            Tenant.broken(Tenant.BROKEN[i], () -> {
                card.findViewById(R.id.make_payment).performClick();
                Tenant.proceed();
                TestEnv.waitFor(() -> app.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
            });
        }
        Tenant.noMasterTable(home);
        Tenant.start(intent).findViewById(R.id.make_payment).performClick();
        assertEquals(app.getString(R.string.unknown_app_state), ShadowToast.getTextOfLatestToast());
    }
}
