/*
 * A push device token paired with the id of its platform.
 */
package net.brilazo.yottatenant.model;

public class DeviceTokenModel {
    public String deviceToken;
    public int platformId;

}
