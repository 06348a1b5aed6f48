/*
 * Carries the payer and payment-method details for one transaction: names for the account and for
 * the card, a billing address and contact details, and type, status and source ids that match
 * TransactionType, TransactionStatu and TransactionSource. It also holds bank or card details with
 * an expiration month and year.
 */
package net.brilazo.yottatenant.model;

public class Transaction {
    public String firstNameOnAccount;
    public String lastNameOnAccount;
    public String firstNameOnCard;
    public String lastNameOnCard;
    public String addressLine1;
    public String addressLine2;
    public String city;
    public int stateId;
    public String zipCode;
    public String phoneNumber;
    public String emailAddress;
    public int transactionTypeId;
    public int transactionStatusId;
    public int transactionSourceId;
    public int bankAccountTypeId;
    public String bankName;
    public String aBARoutingNumber;
    /**
     * Full numbers and last-four values are separate fields, and nothing here derives one from the
     * other.
     */
    public String bankAccountNumber;
    public String bankAccountNumberLastFour;
    public String creditCardNumber;
    public String creditCardNumberLastFour;
    public int expirationMonth;
    public int expirationYear;
}
