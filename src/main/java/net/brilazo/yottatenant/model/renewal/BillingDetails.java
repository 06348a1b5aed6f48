/*
 * Groups billing setup summaries and detail lines with the late fee data and the monthly recurring
 * bill total.
 */
package net.brilazo.yottatenant.model.renewal;

import java.util.List;

import net.brilazo.yottatenant.model.LateFeeData;

public class BillingDetails {
    public List<BillingSetupSummary> billingSetupSummary;
    public LateFeeData lateFeeData;
    public double monthlyRecurringBill;
    public List<BillingSetupDetail> billingSetupDetails;
}
