package net.brilazo.yottatenant.enums;

/**
 * Numbered 1 and 2, whereas MediaState ordinals are 0 and 1.
 */
public class WorkOrderAttachmentState {
    /**
     * stateId stand for, 1 = BEFORE 2 = AFTER
     */
    public static final int BEFORE = 1;
    public static final int AFTER = 2;

}
