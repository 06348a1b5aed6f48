/*
 * One offered lease term with its end date, length in months, description, market rent and final
 * rent.
 */
package net.brilazo.yottatenant.model.renewal;

public class LeaseTerm {
    public long endDate;
    public int leaseTermId;
    public String termInMonths;
    public double marketRent;
    public String description;
    public double finalRent;
}
