/*
 * Carries ESignDetails in data, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.renewal.ESignDetails;

public class ESignDetailsResult extends BaseResult {

    public ESignDetails data;
}
