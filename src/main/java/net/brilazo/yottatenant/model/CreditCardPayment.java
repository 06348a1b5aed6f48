/*
 * Card payment for a tenant unit. It holds card and cardholder details, billing address, payment
 * amount, processing fee, ledger and prorate balances, and recording info. It also holds recurring
 * and save-card flags, plus transaction source and type ids.
 */
package net.brilazo.yottatenant.model;

public class CreditCardPayment {

    public String CreditCardNumber;
    public String ExpirationMonth;
    public int TenantUnitId;
    public String PhoneNumber;
    public int RecordedBy;
    public double ProcessingFee;
    public String LastNameOnCard;
    public String ZipCode;
    public String City;
    public boolean IsMonthlyRecurring;
    public String FirstNameOnCard;
    public double PaymentAmount;
    public int StateId;
    public double LedgerBalance;
    public String ExpirationYear;
    public String RecordedDate;
    public String EmailAddress;
    public String AddressLine1;
    public String AddressLine2;
    public String CCV;
    public boolean SaveCard;
    public String ProrateBalance;
    public int TransactionSourceId;
    public int TransactionTypeId;

    /**
     * Lists fields as name = value pairs inside "ClassPojo [...]", and null strings print as
     * "null". SaveCard, ProrateBalance, TransactionSourceId and TransactionTypeId are left out, so
     * two payments that differ only in those print the same.
     */
    @Override
    public String toString() {
        return "ClassPojo [CreditCardNumber = " + CreditCardNumber + ", ExpirationMonth = " + ExpirationMonth + ", TenantUnitId = " + TenantUnitId + ", PhoneNumber = " + PhoneNumber + ", RecordedBy = " + RecordedBy + ", ProcessingFee = " + ProcessingFee + ", LastNameOnCard = " + LastNameOnCard + ", ZipCode = " + ZipCode + ", City = " + City + ", IsMonthlyRecurring = " + IsMonthlyRecurring + ", FirstNameOnCard = " + FirstNameOnCard + ", PaymentAmount = " + PaymentAmount + ", StateId = " + StateId + ", LedgerBalance = " + LedgerBalance + ", ExpirationYear = " + ExpirationYear + ", RecordedDate = " + RecordedDate + ", EmailAddress = " + EmailAddress + ", AddressLine1 = " + AddressLine1 + ", AddressLine2 = " + AddressLine2 + ", CCV = " + CCV + "]";
    }
}
