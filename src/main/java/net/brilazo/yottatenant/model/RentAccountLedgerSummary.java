/*
 * Holds four ledger amounts as doubles. Profile carries one of these in rentAccountLedgerSummary.
 */
package net.brilazo.yottatenant.model;

public class RentAccountLedgerSummary {

    public double totalDue;

    public double balanceDue;

    public double dailyLate;

    public double futureBalance;
}
