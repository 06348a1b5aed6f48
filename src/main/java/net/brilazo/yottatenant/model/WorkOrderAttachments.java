/*
 * One attachment on a work order: type and status ids, the uploader, the upload date text, and
 * uploadedAttachment kept as a String.
 */
package net.brilazo.yottatenant.model;

public class WorkOrderAttachments {
    public String workOrderId;
    public String uploadedAttachment;
    public int workOrderAttachmentTypeId;
    public int workOrderAttachmentStatusId;
    public String uploadedDate;
    public String uploadedBy;
    public int workOrderAttachmentId;
}
