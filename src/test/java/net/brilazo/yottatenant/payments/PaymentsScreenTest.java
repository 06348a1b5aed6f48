/*
 * Drives the payments page, where a resident picks an amount and a method before the card or
 * e-check screen starts. It checks the balance against the stub store, the allowed range and the
 * card fee. It also covers refusals for a missing choice, an empty or out-of-range amount and a
 * missing method, and checks the charge for the Current row for tenants with extra balance items.
 * The late-fee-day block and the hidden amounts when the server fails are tested too. Amount and
 * fee travel to the card screen as double extras on the started intent, read back through the home
 * activity's shadow.
 */
package net.brilazo.yottatenant.payments;

import static net.brilazo.yottatenant.payments.Tenant.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.activities.CreditCardPaymentActivity;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.fragments.PaymentsFragment;
import net.brilazo.yottatenant.stub.TenantStore;
import net.brilazo.yottatenant.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class PaymentsScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void balancesFromTheServerAndAnOtherAmountByCardWithItsFee() {
        ResidentHomeActivity home = Tenant.jane();
        // The expected balance comes from the same store the page reads.
        double balance = TestEnv.server().store().balance(Tenant.tenancy(home));
        home.findViewById(R.id.make_payment_button).performClick();
        // Waits until the payments fragment fills the home container, then Tenant.choose picks
        // card with an amount of 100 on its view.
        View v = Tenant.choose(TestEnv.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_container)
                instanceof PaymentsFragment ? home.getSupportFragmentManager().findFragmentById(R.id.home_container).getView() : null),
                R.id.creditCard, "100");

        assertEquals(Utils.getSpannableText(balance).toString(), text(v, R.id.current_balance));
        assertEquals("You can pay from $10.00 to $5000.00 online.", text(v, R.id.payment_range));
        assertEquals("$ 100.00", text(v, R.id.payment_selected));
        // Fee 2.95 on 100, so the total is 100 + 2.95 = 102.95.
        assertEquals("$ 2.95", text(v, R.id.processing_fees));
        assertEquals("$ 102.95", text(v, R.id.total_amount));
        Intent card = shadowOf(home).getNextStartedActivity();
        assertEquals(CreditCardPaymentActivity.class.getName(), card.getComponent().getClassName());
        // Extras are doubles; 0 is only the fallback if one is missing.
        assertEquals(100, card.getDoubleExtra("payment_amount", 0), 0.001);
        assertEquals(2.95, card.getDoubleExtra("processing_fee", 0), 0.001);
    }

    @Test
    public void noAmountAnEmptyOtherAmountAndOneOutOfRangeAreRefused() {
        ResidentHomeActivity home = Tenant.jane();
        View v = TestEnv.open(home, NavigationDrawerOptions.PAYMENTS).getView();
        TestEnv.waitFor(() -> text(v, R.id.payment_range).length() > 0);

        // No amount option is chosen yet, so paying asks for a payment type.
        v.findViewById(R.id.makePayment).performClick();
        assertEquals(app.getString(R.string.valid_payment_type), ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.other_amount_radio).performClick();
        v.findViewById(R.id.makePayment).performClick();
        assertEquals(app.getString(R.string.enter_other_amount), ShadowToast.getTextOfLatestToast());
        // A lone decimal point, confirmed on the keyboard and then re-chosen, counts as no amount.
        ((EditText) v.findViewById(R.id.other_payment)).setText(".");
        ((EditText) v.findViewById(R.id.other_payment)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        v.findViewById(R.id.current_balance_radio).performClick();
        v.findViewById(R.id.other_amount_radio).performClick();
        assertEquals("$ 0.00", text(v, R.id.payment_selected));
        ((EditText) v.findViewById(R.id.other_payment)).setText("5000.01");
        // 5000.01 is one cent above the 5000.00 maximum.
        v.findViewById(R.id.makePayment).performClick();
        assertEquals("Please enter an amount between $10.00 - $5000.00", ShadowToast.getTextOfLatestToast());
        // None of the refusals started a screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** Picks card and the Current row and pays; returns the amount charged, as the row would show it. */
    private static String chargeCurrent(ResidentHomeActivity home, View v) {
        // The charged amount is read from the started intent and formatted like the row, so it can
        // be compared text to text with current_balance.
        v.findViewById(R.id.creditCard).performClick();
        v.findViewById(R.id.current_balance_radio).performClick();
        v.findViewById(R.id.makePayment).performClick();
        return Utils.getSpannableText(shadowOf(home).getNextStartedActivity().getDoubleExtra("payment_amount", 0)).toString();
    }

    /** Mark's unit has no e-check, and a ledger future balance of 25 that the Current row adds. */
    @Test
    public void aUnitWithoutEcheckNeedsTheMethodChosenAndIsChargedTheCurrentRow() {
        ResidentHomeActivity home = TestEnv.home(Tenant.MARK, "Renter#2024", 1);
        View v = TestEnv.open(home, NavigationDrawerOptions.PAYMENTS).getView();
        TestEnv.waitFor(() -> text(v, R.id.payment_range).length() > 0);

        // The unit offers no e-check, so that option is disabled.
        assertEquals(false, v.findViewById(R.id.eCheck).isEnabled());
        v.findViewById(R.id.other_amount_radio).performClick();
        ((EditText) v.findViewById(R.id.other_payment)).setText("50");
        // An amount without a method is refused and starts nothing.
        v.findViewById(R.id.makePayment).performClick();
        assertEquals(app.getString(R.string.valid_payment_mode), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        // What the Current row shows, extra ledger balance included, is exactly what gets charged.
        assertEquals(text(v, R.id.current_balance), chargeCurrent(home, v));
    }

    /** Lucy is resident status 3 at Cedar Park Lofts, whose move-in prorates are 150.50. */
    @Test
    public void aNewResidentIsChargedTheCurrentRowWithItsProrates() {
        ResidentHomeActivity home = TestEnv.home("lucy.grant@example.com", "Checklist#2024", -1);
        View v = TestEnv.open(home, NavigationDrawerOptions.PAYMENTS).getView();
        TestEnv.waitFor(() -> text(v, R.id.payment_range).length() > 0);

        // Same check for a new resident: the Current row, prorates included, is the amount
        // charged.
        assertEquals(text(v, R.id.current_balance), chargeCurrent(home, v));
    }

    @Test
    public void lateFeeDayBlocksPayments() {
        // The flag is set on the stored profile only around sign-in and restored in finally, so
        // the profile is back to normal even if sign-in throws.
        TenantStore.Tenancy jane = TestEnv.server().store().user(Tenant.JANE).units.get(0);
        jane.profile.disablePaymentAfterLateFeeDay = true;
        ResidentHomeActivity home;
        try {
            home = Tenant.jane();
        } finally {
            jane.profile.disablePaymentAfterLateFeeDay = false;
        }
        home.findViewById(R.id.make_payment_button).performClick();
        // The flag read at sign-in still blocks: the pay button shows the restriction alert.
        assertEquals(app.getString(R.string.late_fee_restriction), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Reset so the alert read below must be a new one from the drawer path.
        ShadowAlertDialog.reset();
        shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(NavigationDrawerOptions.PAYMENTS.getIndex());
        TestEnv.waitFor(() -> true);
        // Choosing payments from the drawer is blocked too: the fragment is not shown.
        assertFalse(home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof PaymentsFragment);
        assertEquals(app.getString(R.string.late_fee_restriction), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aFailingServerHidesTheAmounts() {
        ResidentHomeActivity other = Tenant.jane();
        Tenant.serverDown(() -> {
            View v = TestEnv.open(other, NavigationDrawerOptions.PAYMENTS).getView();
            TestEnv.waitFor(() -> app.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
            // Both amount layouts are hidden and the unknown-error toast is shown.
            assertEquals(View.GONE, v.findViewById(R.id.current_layout).getVisibility());
            assertEquals(View.GONE, v.findViewById(R.id.other_layout).getVisibility());
        });
    }
}
