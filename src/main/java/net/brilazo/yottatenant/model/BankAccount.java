/*
 * A user's bank account, with full and masked numbers, routing number, bank name, type id and
 * billing contact fields.
 */
package net.brilazo.yottatenant.model;

public class BankAccount {


    public String accountNumber;
    public String nickName;
    public String maskedNumber;
    public String routingNumber;
    public String bankName;
    public String bankAccountNumberLastFour;
    public String addressLine1;
    public String addressLine2;
    public String emailAddress;
    public String zipCode;
    public String city;
    public String phoneNumber;
    public int stateId;
    public int userBankAccountId;
    public int bankAccountTypeId;
    public int userId;

    /**
     * Builds a new placeholder account and leaves this one untouched: type id 0, with bankName and
     * maskedNumber both set to "No Account Selected". Every other field keeps its default null or
     * zero.
     */
    public BankAccount getBlankAccount() {
        BankAccount bankAccount = new BankAccount();
        bankAccount.bankAccountTypeId = 0;
        bankAccount.bankName = "No Account Selected";
        bankAccount.maskedNumber = "No Account Selected";
        return bankAccount;

    }

}
