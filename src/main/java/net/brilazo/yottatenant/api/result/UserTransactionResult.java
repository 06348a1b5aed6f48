/*
 * Carries one Transaction in transactionlist, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.Transaction;

public class UserTransactionResult extends BaseResult {
    public Transaction transactionlist;
}
