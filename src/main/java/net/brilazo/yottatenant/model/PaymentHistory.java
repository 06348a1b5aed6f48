/*
 * One payment of a tenant unit: ids, card number, amounts as floats, type, status, date string and
 * a showDetails flag.
 */
package net.brilazo.yottatenant.model;

public class PaymentHistory {

    public int TenantUnitId;
    public int TransactionId;
    public String CardNumber;
    public float PaymentAmount;
    public float ProcessingFee;
    public float TransactionAmount;
    public String TransactionType;
    public String TransactionStatus;
    public String TransactionDate;
    public boolean showDetails;


}
