/*
 * Carries RenewalBillingDetails in data, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.renewal.RenewalBillingDetails;

public class RenewalDetailsResult extends BaseResult {

    public RenewalBillingDetails data;
}
