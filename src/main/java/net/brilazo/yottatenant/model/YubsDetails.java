/*
 * One statement entry: the billing period and period ids, the statement date text and a
 * description.
 */
package net.brilazo.yottatenant.model;

public class YubsDetails {
    public int dBABillingPeriodId;
    public int periodId;
    public String statementDate;
    public String description;

}
