/*
 * Carries a CreditCardsList in data, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.CreditCardsList;

public class GetCreditCardResult extends BaseResult {

    public CreditCardsList data;
}
