/*
 * A lookup entry with an id, a description and a display order. Transaction refers to it by
 * transactionStatusId.
 */
package net.brilazo.yottatenant.model;

public class TransactionStatu {
    public int transactionStatusId;
    public String description;
    public int displayOrder;
}
