/*
 * One deposit line: code and description, deposit, due and paid amounts, string ids, and flags for
 * selection and expansion.
 */
package net.brilazo.yottatenant.model;

public class DepositListTransactions {

    public String transactionCode;
    public String depositDescription;
    public double depositAmount;
    public double due;
    public double paid;
    public String depositTermId;
    public String depositId;
    public String depositTransactionCodeId;
    public boolean isDepositSelected;
    public boolean shouldExpand;
}
