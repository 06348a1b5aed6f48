/*
 * One Western Union location with a name, address, distance and float coordinates.
 */
package net.brilazo.yottatenant.model;

public class WesternUnionLocation {

    public int westernUnionLocationId;

    public String locationName;

    public String address;

    public float distance;

    public float latitude;

    public float longitude;

}
