package net.brilazo.yottatenant.model;

/**
 * Describes transaction specific attributes
 */
public class AccountTransaction {
    /**
     * Charge and credit are kept as separate doubles, next to a running balance.
     */
    public String transactionId;
    public String documentNumber;
    public String description;
    public String period;
    public double charge;
    public double credit;
    public double taxAmount;
    public double balance;
    /**
     * Does transaction need to be expanded
     */
    public boolean shouldExpand;

}
