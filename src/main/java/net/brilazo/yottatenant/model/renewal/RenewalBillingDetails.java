/*
 * Renewal billing totals for the recurring bill, lease rent and move-in proration, followed by the
 * individual charge lines.
 */
package net.brilazo.yottatenant.model.renewal;

import java.util.List;

public class RenewalBillingDetails {
  public float monthlyRecurringBill;
  public float leaseRent;
  public float moveInProrateAmount;
  public List<RenewBillingDetail> billingDetails;
}
