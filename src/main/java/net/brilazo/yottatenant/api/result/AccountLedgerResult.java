/*
 * Carries an AccountLedger in data, plus BaseResult's success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.AccountLedger;

public class AccountLedgerResult extends BaseResult{

    public AccountLedger data;
}
