/*
 * Version strings and force-update flags for the Android and iOS builds; the flags are Boolean
 * objects and may be null.
 */
package net.brilazo.yottatenant.model;

public class Build {
    public String androidVersion;
    public String iOSVersion;
    public Boolean isAndroidForceUpdate;
    public Boolean isIOSForceUpdate;
}
