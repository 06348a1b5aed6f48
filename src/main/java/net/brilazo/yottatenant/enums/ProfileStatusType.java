package net.brilazo.yottatenant.enums;

/**
 * Plain int ids, not an enum; a statusId outside these has no named value.
 */
public class ProfileStatusType {
    /**
     * statusId stand for, 1 = Pending Initial 2 = Active 3 = MTM 4 = Signed Renewal 5 = On Notice -
     * Transfer 6 = On Notice - Move Out 7 = Eviction 9 = Transferred 10 = Moved Out 11 = Move Out
     * (Eviction) 12 = Pending Renewal 13 = Pending Transfer 14 = Pending MTM
     */
    public static final int PENDING_INITIAL = 1;
    public static final int ACTIVE = 2;
    public static final int MTM = 3;
    public static final int SIGNED_RENEWAL = 4;
    public static final int ON_NOTICE_TRANSFER = 5;
    public static final int ON_NOTICE_MOVEOUT = 6;
    public static final int EVICTION = 7;
    /**
     * No constant for 8; ids jump from 7 to 9.
     */
    public static final int TRANSFERRED = 9;
    public static final int MOVEOUT = 10;
    public static final int MOVEOUT_EVICTION = 11;
    public static final int PENDING_RENEWAL = 12;
    public static final int PENDING_TRANSFER = 13;
    public static final int PENDING_MTM = 14;
}
