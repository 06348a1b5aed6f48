/*
 * One renewal billing charge for a transaction code, with its base, prorated and tax amounts, the
 * tax percent and the total.
 */
package net.brilazo.yottatenant.model.renewal;

public class RenewBillingDetail {
  public int transactionCodeId;
  public String code;
  public String description;
  public int transactionTypeId;
  public float amount;
  public float prorateAmount;
  public float taxAmount;
  public float taxPercent;
  public float totalAmount;
}
