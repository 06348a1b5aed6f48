/*
 * Describes the navigation drawer entries in display order: each constant ties a position index to
 * the fragment class to open, an icon drawable and a title string. Indexes run 0 to 11 and match
 * the ordinals, so a list position maps straight back to its constant and from there to the
 * fragment to show.
 */
package net.brilazo.yottatenant.enums;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.fragments.BillingSetupFragment;
import net.brilazo.yottatenant.fragments.DashboardFragment;
import net.brilazo.yottatenant.fragments.DepositsFragment;
import net.brilazo.yottatenant.fragments.DocumentsFragment;
import net.brilazo.yottatenant.fragments.FeedbackListFragment;
import net.brilazo.yottatenant.fragments.ForwardAddressFragment;
import net.brilazo.yottatenant.fragments.LedgerFragment;
import net.brilazo.yottatenant.fragments.PaymentsFragment;
import net.brilazo.yottatenant.fragments.PaymentsHistoryFragment;
import net.brilazo.yottatenant.fragments.ProfileFragment;
import net.brilazo.yottatenant.fragments.WorkOrderFragment;
import net.brilazo.yottatenant.fragments.YubsDetailsFragment;

public enum NavigationDrawerOptions {
    DASHBOARD(0, DashboardFragment.class, R.drawable.ic_dashboard, R.string.dashboard),
    PROFILE(1, ProfileFragment.class, R.drawable.ic_profile_picture, R.string.profile),
    PAYMENTS(2, PaymentsFragment.class, R.drawable.ic_payments, R.string.payments),
    WORKORDERS(3, WorkOrderFragment.class, R.drawable.ic_work_order, R.string.workorders),
    LEDGER(4, LedgerFragment.class, R.drawable.ic_ledger, R.string.ledger),
    BILLING(5, BillingSetupFragment.class, R.drawable.ic_billing, R.string.billing_setup),
    /**
     * ACCOUNTINFO opens the deposits fragment and shows the deposits title, so the constant name
     * and its screen differ.
     */
    ACCOUNTINFO(6, DepositsFragment.class, R.drawable.ic_account, R.string.deposits),
    YUBS(7, YubsDetailsFragment.class, R.drawable.ic_yubs, R.string.yubs),
    DOCUMENTS(8, DocumentsFragment.class, R.drawable.ic_statement_inactive, R.string.documents),
    FEEDBACK(9, FeedbackListFragment.class, R.drawable.ic_notifications, R.string.feedback),
    PAYMENTSHISTORY(10, PaymentsHistoryFragment.class, R.drawable.ic_payment_history, R.string.payments_history),
    FORWARDADDRESS(11, ForwardAddressFragment.class, R.drawable.ic_forward_address, R.string.forward_address);

    private final int mIndex;
    private final Class<?> mClass;
    private final int mResourceId;
    private final int mStringId;

    /**
     * All four values are final, so each constant's index, fragment, icon and title stay fixed for
     * the life of the process.
     */
    private NavigationDrawerOptions(int index, Class<?> cls, int resourceId, int stringId) {
        mIndex = index;
        mClass = cls;
        mResourceId = resourceId;
        mStringId = stringId;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Returned as Class<?>, so a caller has to cast or create the instance reflectively to get a
     * fragment.
     */
    public Class<?> getFragmentClass() {
        return mClass;
    }

    public int getResourceId() {
        return mResourceId;
    }

    public int getStringId() {
        return mStringId;
    }
}
