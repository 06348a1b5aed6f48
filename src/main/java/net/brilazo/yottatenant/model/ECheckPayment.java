/*
 * Electronic check payment for a tenant unit. It holds routing and account numbers, bank name and
 * account type, account holder and billing address, payment amount, fee, and ledger and prorate
 * balances.
 */
package net.brilazo.yottatenant.model;

public class ECheckPayment {

    public String ABARoutingNumber;
    public String BankAccountNumber;
    public int TenantUnitId;
    public String PhoneNumber;
    public int RecordedBy;
    public double ProcessingFee;
    public String ZipCode;
    public String City;
    /**
     * A Boolean object here, so it stays null when unset, unlike the primitive flags SaveAccount
     * and IsDoublePaymentConfirmed.
     */
    public Boolean IsMonthlyRecurring;
    public String LastNameOnAccount;
    public double PaymentAmount;
    public int StateId;
    public double LedgerBalance;
    public String RecordedDate;
    public String EmailAddress;
    public String AddressLine1;
    public String AddressLine2;
    public int BankAccountTypeId;
    public String ProrateBalance;
    public int TransactionSourceId;
    public String BankName;
    public boolean SaveAccount;
    public String FirstNameOnAccount;
    public boolean IsDoublePaymentConfirmed;
    public String BankAccountNumberLastFour;
}
