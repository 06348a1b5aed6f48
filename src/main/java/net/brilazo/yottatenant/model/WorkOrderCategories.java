/*
 * A lookup entry with an id, a description and a display order. WorkOrder refers to it by
 * workOrderCategoryId.
 */
package net.brilazo.yottatenant.model;

public class WorkOrderCategories {
    public int workOrderCategoryId;
    public String description;
    public int displayOrder;
}
