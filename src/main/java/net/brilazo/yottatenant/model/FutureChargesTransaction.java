/*
 * One future charge: description, scheduled time, amount and expand flag.
 */
package net.brilazo.yottatenant.model;

public class FutureChargesTransaction {
    public String description;
    public long scheduledTDate;
    public double amount;
    public boolean shouldExpand;
}
