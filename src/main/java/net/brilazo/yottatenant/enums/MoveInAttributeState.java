package net.brilazo.yottatenant.enums;

/**
 * Only two states; any other stateId matches neither constant.
 */
public class MoveInAttributeState {
    /**
     * stateId stand for, 1 = Good 2 =  Report a Problem
     */
    public static final int GOOD = 1;
    public static final int REPORT_A_PROBLEM = 2;
}
