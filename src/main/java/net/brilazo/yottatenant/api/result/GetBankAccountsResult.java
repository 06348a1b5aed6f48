/*
 * Carries a BankAccountsList in data, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.BankAccountsList;

public class GetBankAccountsResult extends BaseResult {

    public BankAccountsList data;
}
