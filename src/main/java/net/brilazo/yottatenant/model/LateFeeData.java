/*
 * Late fee terms kept as strings, with two flags saying whether the second fee and its day are
 * shown.
 */
package net.brilazo.yottatenant.model;

public class LateFeeData {

    public String lateFeeType;
    public String applicableBalance;
    public String initialLateFee;
    public String maxMonthlyLateFee;
    public String dailyLateFee;
    public String initialLateFeeDay;
    public String secondLateFee;
    public String secondLateFeeDay;
    public boolean showSecondLateFee;
    public boolean showSecondLateFeeDay;
}
