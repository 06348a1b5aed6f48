/*
 * Month-to-month summary holding a list of BillingSetupSummary entries.
 */
package net.brilazo.yottatenant.model;

import java.util.List;

import net.brilazo.yottatenant.model.renewal.BillingSetupSummary;

public class MTMSummary {
    public List<BillingSetupSummary> billingSetupSummary;
}
