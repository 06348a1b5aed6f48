/*
 * Holds one verified bank account: the bank name, account and routing numbers, a type id, an
 * optional type label and a current flag.
 */
package net.brilazo.yottatenant.model;

public class VerifiedTransactions {
    public String bankName;
    public String accountNumber;
    public String routingNumber;
    public String bankAccountType;
    public int bankAccountTypeId;
    public boolean isCurrent = false;

    /**
     * The parameter order (account, routing, bank name, type id) differs from the field order. The
     * constructor overrides the false initializer by setting isCurrent to true, and it leaves
     * bankAccountType null.
     */
    public VerifiedTransactions(String accountNumber, String routingNumber, String bankName, int bankAccountTypeId) {
        this.bankName = bankName;
        this.accountNumber = accountNumber;
        this.routingNumber = routingNumber;
        this.bankAccountTypeId = bankAccountTypeId;
        this.isCurrent = true;
    }
}
