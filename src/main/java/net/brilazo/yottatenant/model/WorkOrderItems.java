/*
 * One line item on a work order, with quantity, price and totalPrice as doubles. totalPrice is
 * stored, not computed here, and the isNew and isDelete flags mark changes to the item.
 */
package net.brilazo.yottatenant.model;

public class WorkOrderItems {
    public String workOrderItemId;
    public String workOrderId;
    public String debitChartOfAccountId;
    public String itemId;
    public String description;
    public double quantity;
    public double price;
    public double totalPrice;
    public String lastUpdatedBy;
    public String lastUpdatedDate;
    public boolean isDelete;
    public boolean isNew;
}
