/*
 * Carries a CreateLeaseModel in data, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.renewal.CreateLeaseModel;

public class LeaseRenewResult extends BaseResult {

    public CreateLeaseModel data;

}
