/*
 * Carries LeaseDetails in data, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.renewal.LeaseDetails;

public class LeaseCalenderResult extends BaseResult {

    public LeaseDetails data;
}
