/*
 * Holds a user's current, late-fee, future and projected balances with their date labels. It also
 * has flags for which balance options to show, the minimum and maximum payment amounts, which
 * online methods are allowed, and the processing fees.
 */
package net.brilazo.yottatenant.model;

public class UserPayments {

    public String currentBalanceDate;
    public double currentBalanceAmount;
    public String beforeLateFeeDate;
    public double currentBalanceWithLateFee;
    public String futureBalanceDate;
    public double futureBalanceAmount;
    public double projectedBalanceAmount;
    public boolean showLateFeeBalance;
    public boolean showFutureBalance;
    public boolean showVariableAmountOption;
    public boolean showOtherBalance;
    public double minimumAmount;
    public double maximumAmount;
    public boolean allowCreditCardOnline;
    public boolean allowECheckOnline;
    public boolean enableFirstNameLastName;
    /**
     * The fee type is stored as a double, not as an enum or a flag, so it is compared as a number.
     */
    public double processingFeeType;
    public double creditCardProcessingFee;
    public double eCheckProcessingFee;

}
