/*
 * A lookup entry with an id, a description and a display order. WorkOrder refers to it by
 * workOrderPermissionId.
 */
package net.brilazo.yottatenant.model;

public class WorkOrderPermissions {
    public int workOrderPermissionId;
    public String description;
    public int displayOrder;
}
