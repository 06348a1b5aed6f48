/*
 * One deposit ledger entry, with ids, code, batch number, applied time, description, deposit-in
 * and deposit-out amounts, and an expand flag.
 */
package net.brilazo.yottatenant.model;

public class DepositLedgerTransaction {
    public String transactionId;
    public String transactionCode;
    public String batchNumber;
    public long dateApplied;
    public String description;
    public String documentNumber;
    public double depositIn;
    public double depositOut;
    public boolean shouldExpand;

}
