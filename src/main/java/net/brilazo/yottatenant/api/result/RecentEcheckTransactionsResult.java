/*
 * Carries one int code, eCheckResult, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

public class RecentEcheckTransactionsResult extends BaseResult {

    public int eCheckResult;
}
