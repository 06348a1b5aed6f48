/*
 * Account ledger data: the transaction list plus total due, balance due and daily late amounts.
 */
package net.brilazo.yottatenant.model;

import java.util.List;

public class AccountLedger {

    public List<AccountTransaction> transactions;

    public double totalDue;
    public double balanceDue;
    public double dailyLate;

}
