/*
 * One bank account type: its id, its description and its display order position.
 */
package net.brilazo.yottatenant.model;

public class BankAccountType {
    public int bankAccountTypeId;
    public int displayOrder;
    public String description;
}
