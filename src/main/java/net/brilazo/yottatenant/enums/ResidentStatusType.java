package net.brilazo.yottatenant.enums;

/**
 * Ids 1–3 only; any other value maps to no status.
 */
public class ResidentStatusType {
    /**
     * statusId stand for, 1 = Pending 2 = Current 3 = Former
     */
    public static final int PENDING = 1;
    public static final int CURRENT = 2;
    public static final int FORMER = 3;
}
