/*
 * Carries a DepositLedger in data, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.DepositLedger;

public class DepositLedgerResult extends BaseResult {

    public DepositLedger data;
}
