/*
 * A lease id with its list of MonthDetails, one entry per tab.
 */
package net.brilazo.yottatenant.model.renewal;

import java.util.ArrayList;

public class LeaseDetails {
    public int leaseId;
    public ArrayList<MonthDetails> tabData;
}
