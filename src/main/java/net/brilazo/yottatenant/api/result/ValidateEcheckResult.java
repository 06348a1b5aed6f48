/*
 * Carries an int routingResult and a VerifiedTransactions list, plus the inherited success flag
 * and message.
 */
package net.brilazo.yottatenant.api.result;

import java.util.List;

import net.brilazo.yottatenant.model.VerifiedTransactions;

public class ValidateEcheckResult extends BaseResult {
    public int routingResult;

    public List<VerifiedTransactions> transactionsList;
}
