package net.brilazo.yottatenant.enums;

/**
 * Ids differ from MediaType: VIDEO is 3 here but 1 there.
 */
public class WorkOrderAttachmentType {
    /**
     * typeId stand for, 1 = IMAGE 2 = AUDIO 3 = VIDEO
     */
    public static final int IMAGE = 1;
    public static final int AUDIO = 2;
    public static final int VIDEO = 3;

}
