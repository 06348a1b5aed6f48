/*
 * A ledger period: its id with a description.
 */
package net.brilazo.yottatenant.model;

public class LedgerPeriod {
    public int periodId;
    public String description;

    /**
     * Each call returns a new period with id 0 and an empty description.
     */
    public static LedgerPeriod getDefaulfPeriod() {
        LedgerPeriod ledgerPeriod = new LedgerPeriod();
        ledgerPeriod.periodId = 0;
        ledgerPeriod.description = "";
        return ledgerPeriod;
    }
}
