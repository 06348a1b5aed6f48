/*
 * Deposits, with their per-deposit lines plus the total and current amounts due.
 */
package net.brilazo.yottatenant.model;

import java.util.List;

public class DepositList {
    public List<DepositListTransactions> depositListTransactions;
    public double totalDue;
    public double currentDue;
}
