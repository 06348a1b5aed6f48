/*
 * Integer media type codes; PICTURE is never assigned here, so it holds 0.
 */
package net.brilazo.yottatenant.enums;

public class MediaType {
    /**
     * Type of Image
     */
    public static int PICTURE;
    public static int VOICE = 2;
    public static int VIDEO = 1;
    public static final int SIGN = 4;

}
