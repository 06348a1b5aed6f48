/*
 * One billing setup charge, with amount, tax, start and end times, and an expand flag.
 */
package net.brilazo.yottatenant.model;

public class BillingSetupTransactions {
    public String description;
    public int displayOrder;
    public double billingAmount;
    public double taxAmount;
    public long startDate;
    public long endDate;
    public boolean shouldExpand;

}
