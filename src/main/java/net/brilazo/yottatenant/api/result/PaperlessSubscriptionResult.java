/*
 * Carries a Profile in data, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.Profile;

public class PaperlessSubscriptionResult extends BaseResult {

    public Profile data;
}
