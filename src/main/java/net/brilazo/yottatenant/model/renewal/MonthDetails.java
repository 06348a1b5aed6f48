/*
 * One month tab of renewal data: its year and month, its day entries, date bounds held as strings,
 * minimum net rents with and without amenities, the count of valid days, and flags for the tab and
 * for submitting.
 */
package net.brilazo.yottatenant.model.renewal;

import java.util.List;

public class MonthDetails {
    public int year;
    public int month;
    public float minNetLeaseRentIncludeAmenities;
    public List<DayDetails> monthData;
    public String monthDate;
    public String maxDate;
    public String minDate;
    public boolean enableSubmit;
    public boolean showTab;
    public boolean enableTab;
    public String monthYear;
    public String defaultFocusDate;
    public int validDays;
    public float minNetLeaseRent;
}
