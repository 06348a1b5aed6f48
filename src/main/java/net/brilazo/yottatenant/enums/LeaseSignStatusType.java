package net.brilazo.yottatenant.enums;

/**
 * Plain int ids, not an enum; values run 1–5 with no gaps.
 */
public class LeaseSignStatusType {
    /**
     * typeId stand for, 1 = Initiated 2 = Pending Signing 3 = Signed 4 = Executed 5 = Cancelled
     */
    public static final int INITIATED = 1;
    public static final int PENDING = 2;
    public static final int SIGNED = 3;
    public static final int EXECUTED = 4;
    public static final int CANCELLED = 5;
}
