/*
 * Carries an MTMSummary in data, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.MTMSummary;

public class MTMDetailsResult extends BaseResult {

    public MTMSummary data;
}
