/*
 * One billing setup line: its amount, the suggested amount, and their variance and percentage
 * variance. rentalAmenityId is typed as a plain Object.
 */
package net.brilazo.yottatenant.model.renewal;

public class BillingSetupDetail {
    public int displayOrder;
    public Object rentalAmenityId;
    public float amount;
    public int transactionTypeId;
    public float suggenstedAmount;
    public String description;
    public float variance;
    public float percentageVariance;
    public int transactionCodeId;
}
