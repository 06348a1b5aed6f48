/*
 * Month-to-month rent data as strings: current and new rent, start date and unit details.
 */
package net.brilazo.yottatenant.model;

public class MTMData {

    public String currentRent;
    public String mtmNewRent;
    public String mTMStartDate;
    public String unitDetails;
}
