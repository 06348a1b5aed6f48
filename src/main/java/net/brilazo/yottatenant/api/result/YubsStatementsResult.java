/*
 * Carries a list of YubsDetails objects, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import java.util.List;

import net.brilazo.yottatenant.model.YubsDetails;

public class YubsStatementsResult extends BaseResult {

    public List<YubsDetails> data;
}
