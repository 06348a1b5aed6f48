/*
 * Marks media as taken before or after, in that order.
 */
package net.brilazo.yottatenant.enums;

public enum MediaState {
    BEFORE,
    AFTER
}
