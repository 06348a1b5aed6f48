/*
 * Carries a DepositList in data, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.DepositList;

public class DepositListResult extends BaseResult {

    public DepositList data;
}
