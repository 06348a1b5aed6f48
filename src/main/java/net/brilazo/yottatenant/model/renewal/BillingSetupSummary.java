/*
 * A billing summary line giving the amount, the suggested amount, and their variance and
 * percentage variance.
 */
package net.brilazo.yottatenant.model.renewal;

public class BillingSetupSummary {
    public float amount;
    public int displayOrder;
    public float suggenstedAmount;
    public String description;
    public float variance;
    public float percentageVariance;
}
