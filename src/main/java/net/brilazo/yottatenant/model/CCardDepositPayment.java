/*
 * Card payment for deposits: card and cardholder details, billing address, payment and due
 * amounts, fee and ledger balance. It also carries strings naming the deposit terms, transaction
 * codes and amounts paid, a save-account flag and a transaction source id.
 */
package net.brilazo.yottatenant.model;

public class CCardDepositPayment {

    public String CCV;
    public String AddressLine1;
    public String ZipCode;
    public int StateId;
    public String City;
    public String FirstNameOnCard;
    public String LastNameOnCard;
    public String EmailAddress;
    public String PhoneNumber;
    public String CreditCardNumber;
    public String ExpirationYear;
    public String ExpirationMonth;
    public double PaymentAmount;
    public String AddressLine2;
    public double ProcessingFee;
    public boolean SaveAccount;
    public double LedgerBalance;
    public double DueAmount;
    public String DepositTermIds;
    public String TransactionCodeIds;
    public String Amounts;
    public int TransactionSourceId;
}
