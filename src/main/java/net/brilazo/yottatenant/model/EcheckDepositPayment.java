/*
 * Electronic check payment for deposits: bank and account holder details, billing address, payment
 * and due amounts and fee. It also carries strings naming the deposit terms, transaction codes and
 * amounts paid, and a double-payment confirmation flag.
 */
package net.brilazo.yottatenant.model;

public class EcheckDepositPayment {

    public String ABARoutingNumber;
    public String BankAccountNumber;
    public String PhoneNumber;
    public double ProcessingFee;
    public String ZipCode;
    public String City;
    public String LastNameOnAccount;
    public double PaymentAmount;
    public int StateId;
    public double LedgerBalance;
    public String EmailAddress;
    public String AddressLine1;
    public String AddressLine2;
    public int BankAccountTypeId;
    public int TransactionSourceId;
    public String BankName;
    public boolean SaveAccount;
    public String FirstNameOnAccount;
    public double DueAmount;
    public String DepositTermIds;
    public boolean IsDoublePaymentConfirmed;
    public String TransactionCodeIds;
    public String Amounts;
}
