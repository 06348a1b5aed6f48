/*
 * Checks the payment history and billing pages against the tenancy held in the stub store. History
 * must list every recorded payment, newest first, and expand a row on click. Billing must total
 * amount plus tax over the charges and list one future charge per charge. A failing server and a
 * missing network are each checked on their own.
 */
package net.brilazo.yottatenant.payments;

import static net.brilazo.yottatenant.payments.Tenant.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.model.FutureChargesTransaction;
import net.brilazo.yottatenant.model.PaymentHistory;
import net.brilazo.yottatenant.stub.TenantStore;
import net.brilazo.yottatenant.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class HistoryAndBillingTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void historyListsTheRecordedPaymentsNewestFirst() {
        ResidentHomeActivity home = Tenant.jane();
        TenantStore.Tenancy t = Tenant.tenancy(home);
        View v = TestEnv.open(home, NavigationDrawerOptions.PAYMENTSHISTORY).getView();
        // waitFor hands back the list once its adapter is set, since the list is filled only after
        // loading.
        ListView list = TestEnv.waitFor(() -> ((ListView) v.findViewById(R.id.history_list)).getAdapter() != null
                ? (ListView) v.findViewById(R.id.history_list) : null);

        assertEquals(t.payments.size(), list.getAdapter().getCount());
        TenantStore.Payment last = t.payments.get(t.payments.size() - 1);
        PaymentHistory first = (PaymentHistory) list.getAdapter().getItem(0);
        // Payments are appended in order, so the last stored one has to be the first row.
        assertEquals(last.id, first.TransactionId);
        View row = list.getAdapter().getView(0, null, list);
        // The type column masks the payment with XXXX followed by its last four digits.
        assertEquals("XXXX" + last.last4, text(row, R.id.transaction_type));
        row.performClick();
        // After the click, a fresh row from the adapter must show the details as expanded.
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.transaction_details).getVisibility());
        // %.2f keeps two decimals, so 41.1 would show as Payment amount: $41.10.
        assertEquals(String.format("Payment amount: $%.2f", last.amount), text(row, R.id.transaction_amount));
    }

    @Test
    public void aFailingServerShowsNoPayments() {
        ResidentHomeActivity home = Tenant.jane();
        Tenant.serverDown(() -> {
            View v = TestEnv.open(home, NavigationDrawerOptions.PAYMENTSHISTORY).getView();
            // The empty-state view appears and the generic error toast is shown.
            TestEnv.waitFor(() -> v.findViewById(R.id.no_data_past).getVisibility() == View.VISIBLE);
            assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void billingSetupListsTheMonthlyAndFutureCharges() {
        ResidentHomeActivity home = Tenant.jane();
        TenantStore.Tenancy t = Tenant.tenancy(home);
        View v = TestEnv.open(home, NavigationDrawerOptions.BILLING).getView();
        ListView future = TestEnv.waitFor(() -> ((ListView) v.findViewById(R.id.future_charges_list)).getAdapter() != null
                ? (ListView) v.findViewById(R.id.future_charges_list) : null);

        // Monthly total is amount plus tax over every charge, and the future total shown must
        // equal it.
        double monthly = t.charges.stream().mapToDouble(c -> c.amount + c.tax).sum();
        assertEquals(Utils.getSpannableText(monthly).toString(), text(v, R.id.monthly_charges));
        assertEquals(Utils.getSpannableText(monthly).toString(), text(v, R.id.future_charges));
        assertEquals(t.charges.size(), ((ListView) v.findViewById(R.id.billing_setup_list)).getAdapter().getCount());
        assertEquals(t.charges.size(), future.getAdapter().getCount());
        // Row 0 is expected to be the rent charge, whose scheduled ticks give the date text.
        FutureChargesTransaction rent = (FutureChargesTransaction) future.getAdapter().getItem(0);
        View row = future.getAdapter().getView(0, null, future);
        assertEquals("Rent", text(row, R.id.future_charge_desc));
        row.performClick();
        row = future.getAdapter().getView(0, null, future);
        assertEquals(View.VISIBLE, row.findViewById(R.id.transaction_details).getVisibility());
        assertEquals("Date : " + Utils.getDateFromTicks(rent.scheduledTDate, true), text(row, R.id.future_charge_date));
    }

    @Test
    public void billingSetupWithoutNetworkSaysSo() {
        ResidentHomeActivity home = Tenant.jane();
        // With no active network, opening billing toasts at once, so no wait is needed before
        // asserting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestEnv.open(home, NavigationDrawerOptions.BILLING);
        assertEquals(app.getString(R.string.no_internet_connection_error), ShadowToast.getTextOfLatestToast());
    }
}
