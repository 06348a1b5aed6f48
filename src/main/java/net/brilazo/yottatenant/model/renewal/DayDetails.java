/*
 * One calendar day in a renewal month. It carries the term, base rent, day, week and month
 * premiums, amenity charges, totals with and without amenities, and flags for blocked, selected
 * and selectable.
 */
package net.brilazo.yottatenant.model.renewal;

public class DayDetails {
    public int leaseTermId;
    public boolean isBlocked;
    public float amenityCharges;
    public float dayPremium;
    public float totalRenewalRent;
    public float totalRenewalRentIncludeAmenities;
    public float renewalBaseRent;
    public int leaseTermInMonths;
    public float weekPremium;
    public float monthPremium;
    public int monthDay;
    public float renewalLeaseTermIncrease;
    public long calendarDate;
    public String monthYear;
    public boolean isSelected;
    public boolean isSelectable;
}
