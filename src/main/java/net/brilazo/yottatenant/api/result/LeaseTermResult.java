/*
 * Carries YieldStartLeaseDetails in ysdata, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.renewal.YieldStartLeaseDetails;

public class LeaseTermResult extends BaseResult {

    public YieldStartLeaseDetails ysdata;

}
