/*
 * One MoneyGram location: id, name, address, coordinates and distance.
 */
package net.brilazo.yottatenant.model;

public class MoneygramLocation {
    public float latitude;
    public float longitude;
    public int moneyGramLocationId;
    public String locationName;
    public String address;
    public float distance;

}
