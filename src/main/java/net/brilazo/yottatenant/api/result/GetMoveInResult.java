/*
 * Carries a MoveIn in data, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.movein.MoveIn;

public class GetMoveInResult extends BaseResult {

    public MoveIn data;
}
