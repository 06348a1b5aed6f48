/*
 * Carries a BillingSetup, two double totals and a FutureCharges object, plus the inherited success
 * flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.BillingSetup;
import net.brilazo.yottatenant.model.FutureCharges;

public class BillingSetupResult extends BaseResult {

    public BillingSetup data;
    public double sumMonthlyCharges;
    public double sumFutureCharges;
    public FutureCharges FutureChargesdata;

}
