/*
 * Deposit ledger: its balance and the list of its deposit transactions.
 */
package net.brilazo.yottatenant.model;

import java.util.List;

public class DepositLedger {

    public double ledgerBalance;
    public List<DepositLedgerTransaction> transactions;
}
