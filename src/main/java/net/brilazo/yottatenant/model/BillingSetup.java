/*
 * Billing setup: its transaction list plus the future charges block.
 */
package net.brilazo.yottatenant.model;

import java.util.List;

public class BillingSetup {
    public List<BillingSetupTransactions> transactions;
    public FutureCharges FutureChargesdata;
}
