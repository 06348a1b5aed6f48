/*
 * Holds one logged e-check payment: its id, date text, float amount, status and error message.
 */
package net.brilazo.yottatenant.model;

public class RecentEcheckLog {
    public int transactionLogId;
    public String transactionDate;
    public float paymentAmount;
    public String status;
    public String errorMessage;

}
