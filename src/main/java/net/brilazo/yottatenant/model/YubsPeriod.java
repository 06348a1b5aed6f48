/*
 * A period's year stored as an int, together with its description text.
 */
package net.brilazo.yottatenant.model;

public class YubsPeriod {
    public int year;
    public String description;
}
