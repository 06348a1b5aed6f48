/*
 * A lookup entry with an id, a description and a display order. Transaction refers to it by
 * transactionTypeId.
 */
package net.brilazo.yottatenant.model;

public class TransactionType {
    public int transactionTypeId;
    public String description;
    public int displayOrder;
}
