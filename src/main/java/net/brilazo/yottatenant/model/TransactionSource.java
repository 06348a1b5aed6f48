/*
 * A lookup entry with an id, a description and a display order. Transaction refers to it by
 * transactionSourceId.
 */
package net.brilazo.yottatenant.model;

public class TransactionSource {
    public int transactionSourceId;
    public String description;
    public int displayOrder;
}
