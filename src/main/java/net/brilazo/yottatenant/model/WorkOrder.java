/*
 * Represents a maintenance work order. It holds the request details, status, category, priority
 * and permission ids, assignment and completion times, closing and tenant-signature data, and
 * media and attachments. The constructor builds a WorkOrderMedia, which creates the image, video
 * and audio holders, so on a new instance lists such as media.images.beforeImages are non-null and
 * empty. The state field starts as NEW, and workOrderAttachments starts as an empty ArrayList.
 */
package net.brilazo.yottatenant.model;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottatenant.enums.WorkOrderState;

public class WorkOrder {
    public String id;
    public String unitId;
    public String requestedBy;
    public long requestedDate;
    public long requiredDate;
    public String phoneOrEmail;
    public String description;
    public String takenBy;
    public WorkOrderMedia media;
    public boolean isFeedbackSubmitted;
    public String managementFeedbackModelId;

    /**
     * Both id above and workOrderId are Strings, and nothing here ties the two together.
     */
    public String workOrderId;
    public String workOrderNumber;
    public int workOrderstatusId;
    public String workOrderRequestTypeId;
    public boolean IsCOVID19;
    public int workOrderSourceId;
    public int workOrderCategoryId;
    public int workOrderPriorityId;
    public int workOrderPermissionId;
    public String workAssignedTo;
    public String workPerformedBy;
    public String petInformation;
    public String entryPermission;
    public String entryNotes;
    public String dbaId;
    /**
     * Start and finish each keep the date and the time in separate long fields.
     */
    public long workStartedDate;
    public long workStartedTime;
    public long workFinishedDate;
    public long workFinishedTime;
    public String describeWorkPerformed;
    public String workPerformed;
    public String createdBy;
    /**
     * createdDate is a String, unlike the long lastUpdatedDate and closedDate, so the two kinds of
     * date cannot be compared directly.
     */
    public String createdDate;
    public String lastUpdatedBy;
    public long lastUpdatedDate;
    public long closedDate;
    public String closedBy;
    /**
     * TenantUnitId starts with a capital letter, unlike Profile.tenantUnitId.
     */
    public int TenantUnitId;
    public long signatureCapturedDate;
    public String tenantSignature;
    public String tenantName;

    public WorkOrderState state = WorkOrderState.NEW;

    public List<WorkOrderAttachments> workOrderAttachments = new ArrayList<>();

    public WorkOrder() {
        media = new WorkOrderMedia();
    }
}
