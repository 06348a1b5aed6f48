/*
 * A notification with an id, int type, title, message and time, plus type constants numbered 1 to
 * 3.
 */
package net.brilazo.yottatenant.model;

public class Notification {
    public static final int PACKAGE = 1;
    public static final int PAYMENT = 2;
    public static final int PROPERTY = 3;
    public String id;
    public int type;
    public String title;
    public String message;
    public long time;
}
