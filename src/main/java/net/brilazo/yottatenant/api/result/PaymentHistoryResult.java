/*
 * Carries a PaymentHistory list in dataVal, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import java.util.List;

import net.brilazo.yottatenant.model.PaymentHistory;

public class PaymentHistoryResult extends BaseResult {

    public List<PaymentHistory> dataVal;
}
