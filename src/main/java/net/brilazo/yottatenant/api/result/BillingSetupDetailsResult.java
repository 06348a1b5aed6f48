package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.renewal.BillingDetails;

/**
 * Carries BillingDetails in data, plus the inherited success flag and message.
 */
public class BillingSetupDetailsResult extends BaseResult {

    public BillingDetails data;
}
